package oracle.sysman.ccr.gcharvester;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the statements of HarvesterSql against the repository database:
 * keeps the upload tables current, stages the targets and lists what
 * changed so it can be shipped.
 */
public class Harvester
{
    /**
     * Number of staged targets in a batch, as in FIXUP_METRICS_SQL
     */
    static final int BATCH_SIZE = 512;

    /**
     * Metadata file of the harvester, on the class path
     */
    static final String METADATA_FILE = "/harvester_metadata.txt";

    /**
     * Connection to the repository database
     */
    private final Connection conn;

    /**
     * Creates a harvester that works over the given repository connection
     */
    public Harvester(Connection conn)
    {
        this.conn = conn;
    }

    /**
     * Gets the numeric property of the given name; null where there is none
     */
    BigDecimal getNumericProperty(String name) throws SQLException
    {
        return queryValue(HarvesterSql.GET_NUMERIC_PROPERTY, BigDecimal.class, name);
    }

    /**
     * Gets the timestamp property of the given name; null where there is none
     */
    Timestamp getTsProperty(String name) throws SQLException
    {
        return queryValue(HarvesterSql.GET_TS_PROPERTY, Timestamp.class, name);
    }

    /**
     * Gets the string property of the given name; null where there is none
     */
    String getStringProperty(String name) throws SQLException
    {
        return queryValue(HarvesterSql.GET_STRING_PROPERTY, String.class, name);
    }

    /**
     * Deletes the property of the given name
     */
    void deleteProperty(String name) throws SQLException
    {
        execute(HarvesterSql.DELETE_PROPERTY, name);
    }

    /**
     * Loads the metadata file into the upload metadata tables when the
     * repository holds another version of it; after an upgrade, adds the
     * targets of target types that are new to the metadata.
     * Returns whether the metadata was loaded.
     */
    boolean uploadMetadata() throws SQLException, IOException
    {
        List<String[]> rows = readMetadata();
        String[] version = rows.remove(0);
        BigDecimal major = new BigDecimal(version[0]);
        BigDecimal minor = new BigDecimal(version[1]);
        String[] repVersion = queryRows(HarvesterSql.GET_REPOSITORY_METADATA_VERSION).get(0);
        if (repVersion[0] != null && repVersion[1] != null
            && new BigDecimal(repVersion[0]).compareTo(major) == 0
            && new BigDecimal(repVersion[1]).compareTo(minor) == 0)
        {
            return false;
        }
        execute(HarvesterSql.CLEAR_MD_TBLS);
        for (String[] row : rows)
        {
            execute(HarvesterSql.POPULATE_MD_TBL, row[0], row[1], row[2], row[3]);
            if (row.length > 4)
            {
                execute(HarvesterSql.POPULATE_PERIODIC_FULL_TBL, row[0], row[1], row[2],
                        new BigDecimal(row[4]));
            }
        }
        execute(HarvesterSql.UPDATE_METADATA_VERSION, major, major, minor, minor);
        if (repVersion[0] != null)
        {
            execute(HarvesterSql.ADD_TARGETS_FOR_NEW_TT);
        }
        return true;
    }

    /**
     * Reads the metadata file: its version first, then one row per metric
     * table; comments and blank lines are left out
     */
    static List<String[]> readMetadata() throws IOException
    {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                 Harvester.class.getResourceAsStream(METADATA_FILE), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#"))
                {
                    rows.add(line.split("\\s+"));
                }
            }
        }
        return rows;
    }

    /**
     * Brings the upload metrics up to date: a full resync where no changes
     * timestamp is kept yet, else the changes from the configuration
     * history; then the periodic full uploads.
     * Returns the last full resync in GMT, null where there was none.
     */
    String trackChanges() throws SQLException
    {
        String[] timestamps = queryRows(HarvesterSql.GET_CHANGES_AND_RESYNC_TS).get(0);
        execute(timestamps[0] == null ? HarvesterSql.RESYNC_CODE : HarvesterSql.HISTORY_POPULATE_CODE);
        execute(HarvesterSql.PERIODIC_NON_HISTORY_POPULATE_CODE);
        return timestamps[1];
    }

    /**
     * Stages the targets of the upload metrics and removes the metrics of
     * targets and Oracle homes that are gone.
     * Returns the highest staging index, null where there are no targets.
     */
    BigDecimal stageTargets() throws SQLException
    {
        execute(HarvesterSql.PREPARE_DATA_SHIPMENT_SQL);
        execute(HarvesterSql.FIXUP_METRICS_SQL);
        return queryValue(HarvesterSql.GET_MAX_STAGING_IDX, BigDecimal.class);
    }

    /**
     * Gets the staged targets from index from (inclusive) to index to
     * (exclusive): name, type, display name, host, time zone and home
     */
    List<String[]> getTargetBatch(long from, long to) throws SQLException
    {
        return queryRows(HarvesterSql.GET_TARGET_BATCH, from, to);
    }

    /**
     * Empties the staging table
     */
    void releaseTmpTables() throws SQLException
    {
        execute(HarvesterSql.RELEASE_TMP_TABLES);
    }

    /**
     * Lists the changed metrics of a target and clears their changed flags.
     * Keys are the snapshot type, followed by the additional target info
     * (lowercase where the repository gives it so) where there is one;
     * values are the tables of the changed metrics.
     */
    Map<String, List<String>> getChangedMetrics(String targetName, String targetType)
        throws SQLException
    {
        Map<String, List<String>> changed = new LinkedHashMap<>();
        Set<List<String>> cleared = new LinkedHashSet<>();
        for (String[] row : queryRows(HarvesterSql.GET_TARGET_METRICS, targetType, targetName))
        {
            if (row[2] != null)
            {
                String info = row[3] != null ? row[3] : row[0];
                String key = info == null ? row[1] : row[1] + " " + info;
                changed.computeIfAbsent(key, k -> new ArrayList<>()).add(row[2]);
                cleared.add(Arrays.asList(row[1], row[0]));
            }
        }
        for (List<String> metric : cleared)
        {
            if (metric.get(1) == null)
            {
                execute(HarvesterSql.CLEAR_TARGET_METRICS_W_NULL_ADDL_INFO,
                        targetName, targetType, metric.get(0));
            }
            else
            {
                execute(HarvesterSql.CLEAR_TARGET_METRICS_W_NON_NULL_ADDL_INFO,
                        targetName, targetType, metric.get(0), metric.get(1));
            }
        }
        return changed;
    }

    /**
     * Tells whether the guest VM of the given VCID is halted
     */
    boolean isHaltedGuestVm(String vcid) throws SQLException
    {
        return !queryRows(HarvesterSql.HALTED_GVM_QUERY, vcid, vcid).isEmpty();
    }

    /**
     * Gets the configuration data of the halted guest VM of the given VCID
     */
    List<String[]> getHaltedGuestVmData(String vcid) throws SQLException
    {
        return queryRows(HarvesterSql.GET_HALTED_GVM_DATA, vcid, vcid);
    }

    /**
     * Gets the associations of a virtual server pool, virtual server or
     * guest VM: association type, target name, target type and target
     * property; none for other target types
     */
    List<String[]> getAssociations(String targetName, String targetType) throws SQLException
    {
        switch (targetType)
        {
            case "oracle_vm_server_pool":
                return queryRows(HarvesterSql.VSP_VM_ASSOC_QUERY, targetName, targetType);
            case "oracle_vm_server":
                return queryRows(HarvesterSql.VS_ASSOC_QUERY,
                                 targetName, targetType, targetName, targetType);
            case "oracle_vm_guest":
                return queryRows(HarvesterSql.GVM_HOST_ASSOC_QUERY, targetName);
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Gets the version of the OMS
     */
    String getOmsVersion() throws SQLException
    {
        return queryValue(HarvesterSql.GET_OMS_VERSION, String.class);
    }

    /**
     * Logs an error message in the repository
     */
    void logError(String message) throws SQLException
    {
        execute(HarvesterSql.LOG_ERROR_TO_REP, message);
    }

    /**
     * Runs one harvest and writes to out its header, then each staged
     * target with the data of a halted guest VM, its associations and its
     * changed metrics
     */
    void harvest(PrintStream out) throws SQLException, IOException
    {
        String omsVersion = getOmsVersion();
        uploadMetadata();
        String lastResync = trackChanges();
        out.println("OMS version " + omsVersion + ", last full resync " + lastResync);
        BigDecimal maxIdx = stageTargets();
        long max = maxIdx == null ? 0 : maxIdx.longValue();
        for (long from = 1; from <= max; from += BATCH_SIZE)
        {
            for (String[] target : getTargetBatch(from, from + BATCH_SIZE))
            {
                out.println(String.join("\t", target));
                /* the home of a guest VM holds its VCID */
                if ("oracle_vm_guest".equals(target[1]) && isHaltedGuestVm(target[5]))
                {
                    for (String[] data : getHaltedGuestVmData(target[5]))
                    {
                        out.println("    halted: " + String.join(" ", data));
                    }
                }
                for (String[] association : getAssociations(target[0], target[1]))
                {
                    out.println("    " + String.join(" ", association));
                }
                for (Map.Entry<String, List<String>> metric
                         : getChangedMetrics(target[0], target[1]).entrySet())
                {
                    out.println("    " + metric.getKey() + ": " + String.join(", ", metric.getValue()));
                }
            }
        }
        releaseTmpTables();
    }

    /**
     * Prepares a statement and binds the given values in order
     */
    private PreparedStatement prepare(String sql, Object... binds) throws SQLException
    {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < binds.length; i++)
        {
            stmt.setObject(i + 1, binds[i]);
        }
        return stmt;
    }

    /**
     * Runs a statement or PL/SQL block with the given binds
     */
    private void execute(String sql, Object... binds) throws SQLException
    {
        try (PreparedStatement stmt = prepare(sql, binds))
        {
            stmt.execute();
        }
    }

    /**
     * Runs a query with the given binds and returns the first column of its
     * first row as the given type; null where there is no row
     */
    private <T> T queryValue(String sql, Class<T> type, Object... binds) throws SQLException
    {
        try (PreparedStatement stmt = prepare(sql, binds);
             ResultSet rs = stmt.executeQuery())
        {
            return rs.next() ? rs.getObject(1, type) : null;
        }
    }

    /**
     * Runs a query with the given binds and returns its rows, each column
     * as a string
     */
    private List<String[]> queryRows(String sql, Object... binds) throws SQLException
    {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement stmt = prepare(sql, binds);
             ResultSet rs = stmt.executeQuery())
        {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++)
                {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Harvests the repository given by its JDBC URL, user and password;
     * a failed run is logged in the repository and ends with status 1
     */
    public static void main(String[] args)
    {
        if (args.length < 3)
        {
            System.err.println("usage: Harvester <jdbc-url> <user> <password>");
            System.exit(2);
        }
        try (Connection conn = DriverManager.getConnection(args[0], args[1], args[2]))
        {
            Harvester harvester = new Harvester(conn);
            try
            {
                harvester.harvest(System.out);
            }
            catch (SQLException | IOException | RuntimeException e)
            {
                try
                {
                    harvester.logError(e.toString());
                }
                catch (SQLException logFailure)
                {
                    System.err.println("Harvester could not log the error: " + logFailure);
                }
                throw e;
            }
        }
        catch (Exception e)
        {
            System.err.println("Harvester failed: " + e);
            System.exit(1);
        }
    }
}
