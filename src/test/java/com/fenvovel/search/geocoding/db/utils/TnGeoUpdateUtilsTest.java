/*
 * Checks the change codes TnGeoUpdateUtils reports between an earlier and a later version of
 * address data. Address points and door ranges whose language is gone must get the language-change
 * code. An address record whose later version has no UniDB ids must still compare. The two helpers
 * build minimal one-unit inputs that differ only in language.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorPointUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoDataHeader;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateCode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class TnGeoUpdateUtilsTest {

    /**
     * Head id 1, way id 10 and one even left-side unit "12"; a null language gives a unit without
     * one.
     */
    private static TGDBAddressPoint addressPoint(ACLanguage language) {
        TnGeoDataHeader header = new TnGeoDataHeader();
        header.setHeadId(BigDecimal.ONE);
        TGDBDoorPointUnit unit = new TGDBDoorPointUnit(TGDBSide.LEFT, "12", Parity.E);
        unit.setLanguage(language);
        TGDBAddressPoint point = new TGDBAddressPoint();
        point.setHeader(header);
        point.setPointUnit(unit);
        point.setWayId(BigDecimal.TEN);
        return point;
    }

    /**
     * One unit with a fixed identification and UniDB id 10; only the language varies.
     */
    private static TGDBDoorRange doorRange(ACLanguage language) {
        TGDBDoorRangeUnit unit = new TGDBDoorRangeUnit();
        unit.setIdentification("name:eng:addr");
        unit.setLanguage(language);
        List<TGDBDoorRangeUnit> units = new ArrayList<>();
        units.add(unit);
        TGDBDoorRange range = new TGDBDoorRange();
        range.setUniDBiD(BigDecimal.TEN);
        range.setDoorRangeUnits(units);
        return range;
    }

    @Test
    public void reportsALanguageThatIsGoneNow() {
        // English in the first (earlier) list and none in the second, so the language disappeared
        // rather than changed to another; it must still be reported.
        assertTrue(TnGeoUpdateUtils.getAddressPointCodes(Collections.singletonList(addressPoint(ACLanguage.ENGLISH)),
                Collections.singletonList(addressPoint(null)), BigDecimal.ONE).getUpdateCodes()
                .contains(TnGeoUpdateCode.ADDRESS_POINT_LANG_CHANGED));
        // For door ranges the expected code is DOOR_RANGE_UNIT_LANG_MODIFIED, not a LANG_CHANGED
        // name.
        assertTrue(TnGeoUpdateUtils.getDoorRangeCodes(Collections.singletonList(doorRange(ACLanguage.ENGLISH)),
                Collections.singletonList(doorRange(null)), BigDecimal.ONE).getUpdateCodes()
                .contains(TnGeoUpdateCode.DOOR_RANGE_UNIT_LANG_MODIFIED));
    }

    @Test
    public void comparesARecordWhoseCurrentVersionHasNoIds() {
        TnGeoAddressRecord previous = new TnGeoAddressRecord();
        previous.addUniDBID(BigDecimal.TEN);
        // Only non-null is asserted: the comparison must finish when the later record is empty.
        assertNotNull(TnGeoUpdateUtils.getAddressUpdateCodes(previous, new TnGeoAddressRecord()));
    }
}
