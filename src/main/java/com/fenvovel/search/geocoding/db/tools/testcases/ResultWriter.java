/*
 * Writes test case results to an XLSX workbook with a single sheet, one row per result and no
 * header row, and reports whether the file could be written.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ResultWriter {
	private static Logger logger = Logger.getLogger(ResultWriter.class);

	public static boolean write(File file, List<TestCaseResult> testResults,
			TnGeoCountry country) {
		Workbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet("test_cases");
		int row = 0;
		for (TestCaseResult test : testResults) {
			int column = 0;
			Row xlsRow = sheet.createRow(row++);

			// Turns a pattern such as '<Door> <Street>, <City>' into 'DOOR_STREET_CITY'. After
			// upper-casing, '>, <', ' & ' and '> <' become underscores, and the brackets are
			// removed last.
			String patternEnum = test.getPattern().toUpperCase()
					.replaceAll(">, <", "_").replaceAll(" & ", "_")
					.replaceAll("> <", "_").replaceAll(">", "")
					.replaceAll("<", "");
			Cell cellPatten = xlsRow.createCell(column++);
			cellPatten.setCellValue(patternEnum);

			Cell cellLocale = xlsRow.createCell(column++);
			cellLocale.setCellValue(test.getLocale());

			// A missing anchor point or case type still gets an empty cell, so every row has seven
			// columns in the same positions.
			if (test.getAnchorPoint() != null) {
				Cell cellAnchorPoint = xlsRow.createCell(column++);
				cellAnchorPoint.setCellValue(test.getAnchorPoint().toString());
			}
			else {
				Cell cellAnchorPoint = xlsRow.createCell(column++);
				cellAnchorPoint.setCellValue("");
			}
			Cell cellQuery = xlsRow.createCell(column++);
			cellQuery.setCellValue(test.getQuery());

			Cell cellTag = xlsRow.createCell(column++);
			cellTag.setCellValue(test.getTags());
			
			Cell cellTagID = xlsRow.createCell(column++);
			cellTagID.setCellValue(test.getTagID());
			
			if (test.getCaseType() != null) {
				Cell cellCaseType = xlsRow.createCell(column++);
				cellCaseType.setCellValue(test.getCaseType().name());
			}
			else {
				Cell cellCaseType = xlsRow.createCell(column++);
				cellCaseType.setCellValue("");
			}
		}
		// Returns false after logging if the file cannot be opened or written; the workbook is
		// built in memory before this step.
		try {
			FileOutputStream fileOut = new FileOutputStream(file);
			workbook.write(fileOut);
			fileOut.close();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return false;
		}
		
		return true;
	}
}
