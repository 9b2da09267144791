/*
 * Tests the harvester against H2 in Oracle mode, each test on a fresh in-memory database.
 * createTables loads the upload schema script, adds a minimal mgmt_targets table and maps
 * NLS_UPPER and NLS_LOWER to the static upper and lower methods of this class. Each test seeds
 * rows through update, calls Harvester methods, then checks their return values and the table
 * state left behind, using count.
 */
package oracle.sysman.ccr.gcharvester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the harvester's plain statements on H2 in Oracle mode, over the
 * shipped schema of the upload tables
 */
public class HarvesterTest
{
    /**
     * Connection to a new in-memory database for each test
     */
    private Connection conn;

    /**
     * Harvester under test
     */
    private Harvester harvester;

    /**
     * Creates the upload tables, the repository table that the statements
     * read and the repository's NLS functions
     */
    @BeforeEach
    void createTables() throws SQLException
    {
        // An unnamed in-memory H2 database belongs to this one connection, so no test sees
        // another's rows.
        conn = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle");
        try (Statement stmt = conn.createStatement())
        {
            stmt.execute("RUNSCRIPT FROM 'classpath:/mgmt_ocm_upl_tables.sql'");
            stmt.execute("CREATE TABLE mgmt_targets (target_name VARCHAR2(256), "
                         + "target_type VARCHAR2(64), category_prop_1 VARCHAR2(64))");
            // The alias names this class's public static methods by their full name, so upper and
            // lower must stay public, static and keep their signatures.
            stmt.execute("CREATE ALIAS NLS_UPPER FOR \"" + getClass().getName() + ".upper\"");
            stmt.execute("CREATE ALIAS NLS_LOWER FOR \"" + getClass().getName() + ".lower\"");
        }
        harvester = new Harvester(conn);
    }

    /**
     * Drops the in-memory database
     */
    @AfterEach
    void close() throws SQLException
    {
        // Closing the only connection discards the unnamed database.
        conn.close();
    }

    /**
     * NLS_UPPER of the repository
     */
    public static String upper(String value)
    {
        // Null passes through as null, as a SQL function would return NULL for NULL input.
        return value == null ? null : value.toUpperCase();
    }

    /**
     * NLS_LOWER of the repository
     */
    public static String lower(String value)
    {
        return value == null ? null : value.toLowerCase();
    }

    /**
     * Runs an update with the given binds
     */
    private void update(String sql, Object... binds) throws SQLException
    {
        try (PreparedStatement stmt = conn.prepareStatement(sql))
        {
            for (int i = 0; i < binds.length; i++)
            {
                // JDBC parameter indexes start at 1, so bind i goes to position i + 1.
                stmt.setObject(i + 1, binds[i]);
            }
            stmt.executeUpdate();
        }
    }

    /**
     * Counts the rows of a query
     */
    private int count(String sql) throws SQLException
    {
        // Wrapping the query as a subquery lets any complete SELECT be counted without changing
        // it.
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM (" + sql + ")"))
        {
            // COUNT(*) always returns exactly one row, so the result of next() needs no check.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void readsAndDeletesProperties() throws SQLException
    {
        update("INSERT INTO mgmt_ocm_upl_props (name, num_value, str_value, ts_value) "
               + "VALUES ('p', 2.5, 's', TIMESTAMP '2026-01-02 03:04:05')");

        // compareTo ignores scale, whereas BigDecimal.equals would treat 2.5 and 2.50 as
        // different.
        assertEquals(0, new BigDecimal("2.5").compareTo(harvester.getNumericProperty("p")));
        assertEquals(Timestamp.valueOf("2026-01-02 03:04:05"), harvester.getTsProperty("p"));
        assertEquals("s", harvester.getStringProperty("p"));
        // A name with no row gives null, because queryValue returns null when the query yields no
        // row.
        assertNull(harvester.getStringProperty("other"));

        harvester.deleteProperty("p");
        assertNull(harvester.getNumericProperty("p"));
    }

    @Test
    void listsChangedMetricsAndClearsThem() throws SQLException
    {
        update("INSERT INTO mgmt_targets VALUES ('win', 'host', 'Microsoft Windows Server')");
        update("INSERT INTO mgmt_targets VALUES ('lnx', 'host', 'Linux')");
        String insert = "INSERT INTO mgmt_ocm_upl_metrics (target_name, target_type, snapshot_type, "
                        + "table_name, addl_target_info, is_changed) VALUES (?, 'host', 'host_configuration', ?, ?, ?)";
        // Only rows with is_changed 1 should come back: for win, the null-info metric under the
        // bare snapshot type and the C:\Home1 component under a lowercased key, while the
        // unchanged Home1 patches and Home2 rows are left out.
        update(insert, "win", "HOST_CONFIGURATION", null, 1);
        update(insert, "win", "ECM$HIST_INV_COMPONENTS", "C:\\Home1", 1);
        update(insert, "win", "ECM$HIST_INV_PATCHES", "C:\\Home1", 0);
        update(insert, "win", "ECM$HIST_INV_COMPONENTS", "C:\\Home2", 0);
        update(insert, "lnx", "ECM$HIST_INV_COMPONENTS", "/u01/Home", 1);

        assertEquals(Map.of("host_configuration", List.of("HOST_CONFIGURATION"),
                            "host_configuration c:\\home1", List.of("ECM$HIST_INV_COMPONENTS")),
                     harvester.getChangedMetrics("win", "host"));
        // The first call clears every changed flag it reported, so a second call finds nothing.
        assertEquals(0, count("SELECT * FROM mgmt_ocm_upl_metrics WHERE target_name = 'win' AND is_changed = 1"));
        assertEquals(Map.of(), harvester.getChangedMetrics("win", "host"));

        // Clearing win leaves lnx untouched, and its Linux home keeps its original case in the
        // key.
        assertEquals(Map.of("host_configuration /u01/Home", List.of("ECM$HIST_INV_COMPONENTS")),
                     harvester.getChangedMetrics("lnx", "host"));
    }

    @Test
    void leavesMetadataOfTheSameVersion() throws Exception
    {
        // The first row that readMetadata returns is the version pair: major, then minor.
        String[] version = Harvester.readMetadata().get(0);
        String insert = "INSERT INTO mgmt_ocm_upl_props (name, num_value) VALUES (?, ?)";
        update(insert, "major_version", new BigDecimal(version[0]));
        update(insert, "minor_version", new BigDecimal(version[1]));

        // With the stored version equal to the file's version, uploadMetadata returns false before
        // clearing or loading, so the metadata table stays empty.
        assertFalse(harvester.uploadMetadata());
        assertEquals(0, count("SELECT * FROM mgmt_ocm_upl_md_tbls"));
    }
}
