/*
 * Test helper that drops and recreates the configured PostgreSQL database, lays test OSM data as a
 * PBF, runs the command-line entry point and answers queries on the connector's connection. create
 * has to come first because it closes the connector, which connection() starts again. The external
 * psql and osmosis commands must be installed; run asserts that each exits with zero and appends
 * its output to a log file.
 */
package com.fenvovel.search.geocoding.db;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.lobby.Commander;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

import static org.junit.Assert.assertEquals;

/**
 * A fresh database from the setup file, the test data set as a PBF, and queries on what a run wrote.
 */
public final class TestDatabase {

    /**
     * Common prefix of the osmosis pgsnapshot scripts; the suffixes "", "_bbox" and "_linestring"
     * give the three files run after the setup file.
     */
    private static final String OSMOSIS_SCRIPTS = "/usr/share/doc/osmosis/examples/pgsnapshot_schema_0.6";

    private TestDatabase() {
    }

    /** Drops and creates the configured database: the setup file, then osmosis' pgsnapshot tables. */
    public static void create() throws Exception {
        // Closed first so the connector isn't left holding a connection to the database about to
        // be dropped.
        TGDBConnector.getInstance().close();
        DBConfiguration conf = DBConfiguration.getInstance();
        // A database can't be dropped from a session connected to it, so the name after the last
        // slash is swapped: "host:port/name" becomes "host:port/postgres".
        String admin = conf.getDBUrl().substring(0, conf.getDBUrl().lastIndexOf('/')) + "/postgres";
        try (Connection c = DriverManager.getConnection(admin, conf.getUsername(), conf.getPassword());
             Statement s = c.createStatement()) {
            // FORCE ends any other sessions still open on the database.
            s.execute("DROP DATABASE IF EXISTS " + conf.getDatabaseName() + " WITH (FORCE)");
            s.execute("CREATE DATABASE " + conf.getDatabaseName());
        }
        for (String file : Arrays.asList("src/main/resources/sql/tngeo_setup.sql", OSMOSIS_SCRIPTS + ".sql",
                OSMOSIS_SCRIPTS + "_bbox.sql", OSMOSIS_SCRIPTS + "_linestring.sql")) {
            // Dropping the "jdbc:" prefix lets URI read the host and port for psql.
            URI uri = new URI(conf.getDBUrl().substring("jdbc:".length()));
            // ON_ERROR_STOP makes psql exit non-zero at the first failing statement, which the
            // assertion in run then catches.
            run(Arrays.asList("psql", "-q", "-v", "ON_ERROR_STOP=1", "-h", uri.getHost(), "-p", "" + uri.getPort(),
                    "-U", conf.getUsername(), "-d", conf.getDatabaseName(), "-f", file));
        }
    }

    /** Lays the OSM file of src/test/resources/data as the one PBF in pbf_path/unidbSchema. */
    public static void layPbf(String osm, String unidbSchema) throws Exception {
        File dir = new File(DBConfiguration.getInstance().getPBFPath(), unidbSchema);
        // The directory is emptied first, so the new file is the only PBF in it.
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        run(Arrays.asList("osmosis", "-q", "--read-xml", "file=src/test/resources/data/" + osm,
                "--write-pbf", "file=" + new File(dir, "unidb.pbf").getPath()));
    }

    /** Builds the OSM file into the schemas through Commander, as the command line does. */
    public static void build(String osm, String unidbSchema, String tngeoSchema, String... options) throws Exception {
        layPbf(osm, unidbSchema);
        // Options from the caller follow the fixed schema arguments and the -pbf flag.
        List<String> args = new ArrayList<>(Arrays.asList("-us", unidbSchema, "-ts", tngeoSchema, "-pbf"));
        args.addAll(Arrays.asList(options));
        Commander.main(args.toArray(new String[0]));
    }

    /** The connector's connection, started if needed. */
    public static Connection connection() throws Exception {
        TGDBConnector.getInstance().start();
        return TGDBConnector.getInstance().getConnection();
    }

    /** The first column of each row, as text. */
    public static List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Statement s = connection().createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    public static long count(String sql) throws Exception {
        // Wrapping any select as a subquery lets one count query serve every caller; the single
        // row holds the count.
        return Long.parseLong(column("select count(*) from (" + sql + ") c").get(0));
    }

    private static void run(List<String> command) throws Exception {
        // Output goes to a file, appended across runs with stderr merged in, so the child never
        // blocks on a full pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/test-commands.log")));
        // Supplies the password through the environment so psql never prompts.
        builder.environment().put("PGPASSWORD", DBConfiguration.getInstance().getPassword());
        // The command list is the failure message, so a failing step names itself.
        assertEquals(command.toString(), 0, builder.start().waitFor());
    }
}
