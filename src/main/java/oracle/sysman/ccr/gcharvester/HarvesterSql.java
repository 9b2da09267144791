/*
 * Holds the SQL and PL/SQL text for a cycle that tracks which configuration tables of which
 * targets need uploading. CLEAR_MD_TBLS and the two populate inserts load metadata, and
 * RESYNC_CODE rebuilds mgmt_ocm_upl_metrics from it, storing changes_ts. HISTORY_POPULATE_CODE
 * then sets is_changed = 1 for history deltas after changes_ts and moves changes_ts forward; it
 * raises an error when that row is absent, so a resync has to run before it.
 * PREPARE_DATA_SHIPMENT_SQL numbers distinct targets into the staging table, and FIXUP_METRICS_SQL
 * and GET_TARGET_BATCH walk that numbering in index ranges. The clear statements reset is_changed
 * once data is read.
 */
package oracle.sysman.ccr.gcharvester;

/**
 * Has no instance state; every member is a package-visible constant string. Statements with "?"
 * use positional JDBC binds, while HALTED_GVM_QUERY, GET_HALTED_GVM_DATA and the association
 * queries use named binds (:vcid, :tn, :tt), each name occurring twice or more. GET_TARGET_BATCH
 * binds a lower index (inclusive) and an upper index (exclusive). A guest VM's addl_target_info is
 * built as vm_ovm_id || '_APPEND_' || vm_uuid, and the queries take the text after the second '_'.
 * For example, "X_APPEND_U" yields "U", but only when vm_ovm_id itself contains no underscore.
 */
public class HarvesterSql
{
    /**
     * SQL statement for getting numeric property value
     * (named mgmt_ocm_upl_props) given property name
     * ** String value should be bound!**
     */
    static final String GET_NUMERIC_PROPERTY=
        "SELECT num_value FROM mgmt_ocm_upl_props WHERE NAME = ?";


    /**
     * SQL statement for getting timestamp property (named mgmt_ocm_upl_props)
     * given property name 
     * ** String value should be bound! **
     */
    static final String GET_TS_PROPERTY = 
        "SELECT ts_value FROM mgmt_ocm_upl_props WHERE NAME = ?";


    /**
     * SQL statement for getting string property (named mgmt_ocm_upl_props)
     * given property name 
     * ** String value should be bound! **
     */
    static final String GET_STRING_PROPERTY=
        "SELECT str_value FROM mgmt_ocm_upl_props WHERE NAME = ?";


    /** 
     * SQL statement for deleting a property
     * ** String value should be bound! **
     */
    static final String DELETE_PROPERTY=
        "DELETE FROM mgmt_ocm_upl_props WHERE NAME = ?";


    /**
     * SQL statement for getting the timestamps for entity changes and last full
     * resync operation.
     * Note: dates are returned as strings.
     */
    static final String GET_CHANGES_AND_RESYNC_TS =
      "  SELECT \n"+
      "    (SELECT CASE WHEN ts_value IS NULL THEN NULL ELSE 'a' END\n"+
      "       FROM mgmt_ocm_upl_props\n"+
      "      WHERE NAME = 'changes_ts') s1,\n"+
      "    (SELECT CASE WHEN ts_value IS NULL THEN NULL ELSE\n"+
      "              to_char(ts_value, 'YYYY-MM-DD HH24:MI:SS') || ' GMT' \n"+
      "            END\n"+
      "       FROM mgmt_ocm_upl_props\n"+
      "      WHERE NAME = 'last_full_resync_ts_gmt') s2 \n"+
      "    FROM DUAL\n";


    /* get max staging idx - does repository have any targets?
    */

    static final String GET_MAX_STAGING_IDX
      = "SELECT max(idx) FROM mgmt_ocm_upl_metrics_tmp";

    /*
     * Release staging table
     **/

    static final String RELEASE_TMP_TABLES = 
        "BEGIN EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_metrics_tmp'; END;";


    /*
     * Delete metadata: clear metadata tables
     */

    static final String CLEAR_MD_TBLS = 
        "BEGIN EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_md_tbls'; "+
        " EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_periodic_full'; END;";


    /*
     * Upload metadata: populate tables with metric info
     */

    static final String POPULATE_MD_TBL =
      "INSERT /*+ APPEND */ INTO mgmt_ocm_upl_md_tbls " +
      " (target_type, snapshot_type, table_name, kind) " +
      " VALUES (?, ?, ?, ?) ";

    /**
     * Binds target type, snapshot type, table name and period in that order. last_update is left
     * null here, so the periodic job selects the row on its first run unless RESYNC_CODE has
     * already set last_update to sysdate. Period is added to a DATE, so it counts in days. For
     * example, a period of 7 with a last_update of day D marks the metrics changed once D + 7 is
     * earlier than the current date. CLEAR_MD_TBLS truncates this table, so these rows must be
     * inserted again after every clear.
     */
    static final String POPULATE_PERIODIC_FULL_TBL = 
      "INSERT /*+ APPEND */ INTO mgmt_ocm_upl_periodic_full " +
      " (target_type, snapshot_type, table_name, period) " +
      " VALUES (?, ?, ?, ?) ";


    /*
     * Upload metadata: update version
     */

    static final String UPDATE_METADATA_VERSION = 
      "BEGIN\n\n"+
      "  MERGE INTO mgmt_ocm_upl_props p\n"+
      "  USING dual \n"+
      "     ON ( name = 'major_version' )\n"+
      "   WHEN MATCHED THEN UPDATE SET p.num_value = ?\n"+
      "   WHEN NOT MATCHED THEN INSERT (name, num_value)\n"+
      "        VALUES ('major_version', ?);\n\n"+
      "  MERGE INTO mgmt_ocm_upl_props p\n"+
      "  USING dual \n"+
      "     ON ( name = 'minor_version' )\n"+
      "   WHEN MATCHED THEN UPDATE SET p.num_value = ?\n"+
      "   WHEN NOT MATCHED THEN INSERT (name, num_value)\n"+
      "        VALUES ('minor_version', ?);\n\n"+
      "   COMMIT;\n\n"+
      "END;\n";


    /* Get repository version of metadata (major and minor version numbers)
     */

    static final String GET_REPOSITORY_METADATA_VERSION =
      "SELECT (SELECT num_value FROM mgmt_ocm_upl_props WHERE name = 'major_version'), "+
      "   (SELECT num_value FROM mgmt_ocm_upl_props WHERE name = 'minor_version') "+
      "  FROM dual ";

    /* Get list of targets for the next batch (bound index range).
       GVM targets are not targets in EMGC; their name comes from the
       staging table and their home column holds addl_target_info.
       The oracle_vm_server_host targets are looked up as oracle_vm_server.
    */

    static final String GET_TARGET_BATCH =
       "  SELECT temp.target_name, temp.target_type, temp.display_name, temp.host_name, temp.timezone_region,  \n"+
       "     /* lowercase is not required for GVM targets as the data in addl_target_info is UUID and VCID */\n"+
       "     (CASE WHEN temp.target_type = 'oracle_vm_guest'   \n"+
       "           THEN (temp.addl_target_info)  \n"+
       "           ELSE\n" +
       "                 /* lowercase home path if find host and it runs any kind of Windows */\n" +
       "                 ( COALESCE (  \n"+
       "           (SELECT (      \n"+
       "              CASE       \n"+
       "            WHEN INSTR(NLS_UPPER(t2.category_prop_1), 'WINDOWS') != 0 THEN  \n"+
       "              NLS_LOWER(p.property_value) \n"+
       "            ELSE p.property_value \n"+
       "              END) \n"+
       "            FROM mgmt_targets t2 \n"+
       "            WHERE t2.target_name = temp.host_name \n"+
       "            AND t2.target_type = 'host'), \n"+
       "           p.property_value) ) \n"+
       "           END) home                        \n"+
       "  FROM mgmt_target_properties p,  \n"+
       "     (SELECT t.target_guid, (CASE WHEN o.target_type = 'oracle_vm_guest' THEN o.target_name ELSE t.target_name END) target_name, \n" +
       "             o.target_type ,(CASE WHEN o.target_type = 'oracle_vm_guest' THEN o.target_name ELSE t.display_name END) display_name, \n" +
       "             t.host_name, t.timezone_region , o.idx, tgt_info.addl_target_info\n"+
       "      FROM   mgmt_ocm_upl_metrics_tmp o, mgmt_targets t,\n"+
       "             (SELECT target_name, target_type, (CASE WHEN target_type = 'oracle_vm_guest' THEN addl_target_info END) addl_target_info\n"+
       "                    from mgmt_ocm_upl_metrics group by target_name, target_type, (CASE WHEN target_type = 'oracle_vm_guest' THEN addl_target_info END) )tgt_info \n"+
       "      WHERE  \n"+
       "             /* look for GVM and its target_guid */\n"+
       "             (( o.target_type = 'oracle_vm_guest' AND\n"+
       "               tgt_info.target_type = 'oracle_vm_guest' AND\n"+
       "               tgt_info.target_name = o.target_name AND\n\n"+
       "               t.target_guid = (\n\n"+
       "               SELECT server_pool_guid from mgmt_virt_vm_master \n"+
       "                    where vm_uuid = (substr ( tgt_info.addl_target_info, instr( tgt_info.addl_target_info,'_',1,2 )+1 ) )\n\n"+
       "               )\n"+
       "             )\n\n"+
       "      OR (\n"+
       "               o.target_type = 'oracle_vm_server_host' AND\n"+
       "               t.target_type = 'oracle_vm_server' AND\n"+
       "               tgt_info.target_type = o.target_type AND tgt_info.target_name = o.target_name AND\n"+
       "               t.target_name = o.target_name\n"+
       "      )\n"+
       "             /* or look for other target types and there target_guid */\n"+
       "      OR     (o.target_type = t.target_type  AND o.target_name = t.target_name\n"+
       "               AND tgt_info.target_type = o.target_type AND tgt_info.target_name = o.target_name)) \n"+
       "      AND o.idx >= ? AND o.idx < ? )temp  \n\n"+
       "  WHERE temp.target_guid = p.target_guid (+) \n"+
       "  AND 'OracleHome' = p.property_name(+) \n"+
       "  ORDER BY temp.idx\n"; 

    /* Get the oms version
       Extracted from mgmt_versions table. 
     */
     static final String GET_OMS_VERSION = " SELECT version FROM mgmt_versions WHERE component_name= 'CORE' ";



     /* Query to find out whether a guest VM is halted
     */
     static final String HALTED_GVM_QUERY =
      "SELECT\tvm.server_pool_guid\n"+
      " FROM mgmt_virt_vm_master vm, mgmt_virt_vm_perf perf, mgmt_virt_vm_op_status opstat\n"+
      " WHERE vm.vm_uuid = perf.vm_uuid (+) \n"+
      " AND vm.vm_uuid = opstat.vm_uuid (+) \n"+
      " AND perf.virtual_server_guid is null \n"+
      " AND vm.vm_uuid = substr(:vcid,  instr(:vcid, '_',1,2)+1) \n"+
      " AND nvl(opstat.op_status_name,perf.vm_power_state) != 'OPERATION_ERROR'\n";

      /* VSP to VM association query
      */
      static final String VSP_VM_ASSOC_QUERY =
      "SELECT 'contains' as ASSOCIATION_TYPE , mas.vm_domain_name as TARGET_NAME,\n        'oracle_vm_guest' as TARGET_TYPE , mas.vm_ovm_id as TARGET_PROPERTY \n"+
      " FROM mgmt_ovm_gvm_summary gvm , mgmt_virt_vm_master mas\n"+
      " WHERE gvm.p_vsp_target_name = :tn\n"+
      " AND gvm.p_vsp_target_type = :tt\n"+
      " AND gvm.p_vs_target_guid is null\n"+
      " AND gvm.power_state != 'OPERATION_ERROR'\n"+
      " AND mas.vm_uuid = gvm.vm_uuid \n"+
      " AND mas.vm_domain_name = gvm.vm_domain_name\n";

      /* VS association query
      */
      static final String VS_ASSOC_QUERY =
      "SELECT 'contains' as ASSOCIATION_TYPE , mas.vm_domain_name as TARGET_NAME,\n        'oracle_vm_guest' as TARGET_TYPE , mas.vm_ovm_id as TARGET_PROPERTY\n"+
      " FROM mgmt_ovm_gvm_summary gvm , mgmt_virt_vm_master mas\n"+
      " WHERE gvm.p_vs_target_name = :tn\n"+
      " AND gvm.p_vs_target_type = :tt\n"+
      " AND gvm.p_vs_target_guid is not null\n"+
      " AND gvm.power_state != 'OPERATION_ERROR'\n"+
      " AND mas.vm_uuid = gvm.vm_uuid\n"+
      " AND mas.vm_domain_name = gvm.vm_domain_name\n\n"+
      "UNION\n\n"+
      "SELECT 'member_of' as ASSOCIATION_TYPE , t.target_name as TARGET_NAME,\n        'oracle_vm_server_pool' as TARGET_TYPE , p.property_value as TARGET_PROPERTY\n"+
      " FROM mgmt_targets t, mgmt_target_properties p, mgmt_ovm_vs_vsp_assoc vva\n"+
      " WHERE vva.vs_target_name = :tn\n"+
      " AND vva.vs_target_type = :tt\n"+
      " AND t.target_type = 'oracle_vm_server_pool'\n"+
      " AND t.target_guid = vva.vsp_target_guid\n"+
      " AND t.target_guid = p.target_guid\n"+
      " AND p.property_name = 'vsp_uuid'\n"+
      " AND p.property_type= 'INSTANCE'\n";

      /* GVM HOST association */
      /* Returns the host associated to the GVM with its MAC address as property */
      static final String GVM_HOST_ASSOC_QUERY =
      "SELECT 'contains' as ASSOCIATION_TYPE , gvm.target_name as TARGET_NAME,\n"+
      "        'host' as TARGET_TYPE , cfg.vm_pri_mac_addr as TARGET_PROPERTY\n"+
      " FROM mgmt_ovm_gvm_summary gvm , mgmt_virt_vm_config cfg\n"+
      " WHERE gvm.vm_domain_name = :tn\n"+
      " AND gvm.target_guid is not null\n"+
      " AND gvm.vm_uuid = cfg.vm_uuid\n"+
      " AND gvm.power_state != 'OPERATION_ERROR'\n";

      /* SQL statement for getting the configuration data of a halted guest VM
       * (target type oracle_vm_guest).
       * "vcid" is the VCID of the guest VM; the VM uuid follows its second '_'.
       */
      static final String GET_HALTED_GVM_DATA =
      "SELECT vm_pri_mac_addr, vm_memory, vm_num_cpus, vm_num_nics, vm_power_state \n"+
      "        ,null, null, null,  null,  null,  null,  null,  null,  null,  null, null \n"+
      " FROM mgmt_virt_vm_config c, mgmt_virt_vm_perf p  \n"+
      " WHERE c.vm_uuid = substr(:vcid,  instr(:vcid, '_',1,2)+1) \n"+
      " and c.vm_uuid=p.vm_uuid \n";

    /*
     * Gets the metrics of a target (bound target type and name); table_name
     * is returned only for changed metrics. For hosts running Windows the
     * additional target info is also returned in lowercase.
     */
    static final String GET_TARGET_METRICS =
       "  SELECT DISTINCT um.addl_target_info, um.snapshot_type, \n" +
       "         CASE WHEN um.is_changed = 1 THEN um.table_name\n" +
       "              ELSE NULL END AS table_name,\n" +
       "         (SELECT (\n" +
       "            CASE \n" +
       /* all other OSes do not have case-insensitive paths */
       "              WHEN INSTR(NLS_UPPER(t2.category_prop_1), 'WINDOWS') != 0 THEN\n" +
       "                NLS_LOWER(um.addl_target_info)\n" +
       "              ELSE NULL\n" +
       "            END)\n" +
       "          FROM mgmt_targets t2\n" +
       "          WHERE t2.target_name = um.target_name\n" +
       "          AND t2.target_type = 'host') addl_target_info_lower\n" +
       "    FROM mgmt_ocm_upl_metrics um\n" +
       "   WHERE um.target_type = ?\n" +
       "     AND um.target_name = ?  \n" +
       "   ORDER BY um.addl_target_info NULLS FIRST, um.snapshot_type,\n" +
       /* deterministic order of table names within a snapshot type */
       "            table_name DESC NULLS FIRST \n";


    /*
     * "clear changed flag" for changed metrics
     **/
    static final String CLEAR_TARGET_METRICS_W_NULL_ADDL_INFO =
      "UPDATE mgmt_ocm_upl_metrics " +
      "   SET is_changed = 0 " +
      " WHERE target_name = ? " +
      "   AND target_type = ? " +
      "   AND snapshot_type = ? " +
      "   AND addl_target_info IS NULL";

    /**
     * Clearing is split into two statements because addl_target_info = ? never matches a SQL NULL.
     * Rows whose addl_target_info from GET_TARGET_METRICS is null need the IS NULL variant, and
     * all other rows need this one. Both bind target name before target type, which is the reverse
     * of GET_TARGET_METRICS. Setting is_changed to 0 makes GET_TARGET_METRICS return a null
     * table_name for these rows until history-based or periodic code sets the flag to 1 again.
     * Because the match is on snapshot type but not table name, every table of that snapshot is
     * cleared together.
     */
    static final String CLEAR_TARGET_METRICS_W_NON_NULL_ADDL_INFO =
      "UPDATE mgmt_ocm_upl_metrics " +
      "   SET is_changed = 0 " +
      " WHERE target_name = ? " +
      "   AND target_type = ? " +
      "   AND snapshot_type = ? " +
      "   AND addl_target_info = ?";

    /*
     * Upload metadata: upgrade (add targets of target types new to the metadata)
     */

    static final String ADD_TARGETS_FOR_NEW_TT =
      "BEGIN  \n" +
      "     -- This is the harvester upgarde scenario WHERE the major version gets upgraded , the procedure will take   \n" +
      "     -- care of adding the new targets coming FROM new target type if were introduced with upgrade  \n\n"+
      "     -- Find all the target types which are present in mgmt_ocm_upl_md_tbls but not in mgmt_ocm_upl_metrics  \n"+
      "     -- Loop over each target type and update the mgmt_ocm_upl_metrics if new targets found  \n\n"+
      "     FOR record IN ( SELECT DISTINCT(target_type) FROM mgmt_ocm_upl_md_tbls mt    \n" +
      "                     WHERE NOT EXISTS (SELECT target_type FROM mgmt_ocm_upl_metrics um \n" +
      "                                       WHERE um.target_type = mt.target_type))  \n"+
      "     LOOP  \n\n" +
      "        -- GVM target type requires special casing\n" +
      "        -- GVM is not a target in EMGC and its snapshot comes from oracle_vm_server target\n" +
      "        IF record.target_type = 'oracle_vm_guest' THEN  \n\n" +
      "               -- populate oracle guest vm target type metrics  \n" +
      "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics  \n" +
      "                 (target_name, target_type, snapshot_type, table_name, addl_target_info)  \n" +
      "                 -- defaults used for:  is_changed  \n" +
      "               SELECT gvm.vm_domain_name, h.target_type, h.snapshot_type, \n" +
      "                      h.table_name, (gvm.vm_ovm_id  || '_APPEND_' || gvm.vm_uuid)  \n" +
      "                 FROM mgmt_virt_vm_master gvm, mgmt_ocm_upl_md_tbls h  \n" +
      "                WHERE h.target_type = 'oracle_vm_guest'\n" +
      "                  AND gvm.vm_ovm_id is not null\n" +
      "                  AND h.snapshot_type = 'oracle_ovm_vm_config';  \n\n" +
      "        -- OVSP target type requires special casing\n" +
      "        -- OVSP is a repository side target in EMGC and does not have any snapshot\n" +
      "        ELSIF  record.target_type = 'oracle_vm_server_pool' THEN  \n\n" +
      "             -- populate oracle vm server pool target type metrics  \n" +
      "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics  \n" +
      "                 (target_name, target_type, snapshot_type, table_name)  \n" +
      "                 -- defaults used for:  addl_target_info, is_changed  \n" +
      "               SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name  \n" +
      "                 FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h  \n" +
      "                WHERE t.target_type = 'oracle_vm_server_pool'  \n" +
      "                  AND h.target_type = 'oracle_vm_server_pool';  \n\n" +

      "        ELSIF  record.target_type = 'oracle_vm_server_host' THEN\n\n" +
      "             -- populate oracle vm server host target type metrics\n" +
      "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n" +
      "                 (target_name, target_type, snapshot_type, table_name)\n" +
      "                 -- defaults used for:  addl_target_info, is_changed\n" +
      "               SELECT t.target_name, 'oracle_vm_server_host', h.snapshot_type, h.table_name\n" +
      "                 FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h\n" +
      "                WHERE t.target_type = 'oracle_vm_server'\n" +
      "                  AND h.target_type = 'oracle_vm_server_host';\n\n" +

      "        --if a new target type requires special casing , add a new ELSIF  \n"+
      "        -- This is for generic target types  \n" +
      "        ELSE  \n"  + 

      "               -- populate metrics other than host config and oracle home target type  \n" +
      "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics  \n" +
      "                 (target_name, target_type, snapshot_type, table_name)  \n" +
      "                 -- defaults used for:  addl_target_info, is_changed  \n" +
      "               SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name  \n" +
      "                 FROM mgmt_ecm_gen_snapshot s, mgmt_ocm_upl_md_tbls h  \n" +
      "                WHERE s.is_current = 'Y'  \n" +
      "                  AND s.target_type = h.target_type  \n" +
      "                  AND s.snapshot_type = h.snapshot_type  \n" +
      "                  AND NOT (s.target_type = 'host' and s.snapshot_type = 'host_configuration')  \n" +
      "                  AND s.target_type = record.target_type;  \n\n" +
      "        END IF;  \n"+
      "       COMMIT;\n" +
      "     END LOOP;  \n\n" +
      /*
       * Error handler logs the problem in the repository and re-raises
       */
      "     EXCEPTION WHEN OTHERS THEN   \n\n" + 
      "       MGMT_LOG.LOG_ERROR('GCHARVESTER', -201,   \n" +
      "         'Encountered a problem during addtion of new targets for OCM upload: ' ||   \n" + 
      "           SQLCODE || ': ' || SQLERRM,   \n"+
      "         v_log_level_in =>  MGMT_GLOBAL.G_ERROR);   \n\n" + 
      "       RAISE;   \n\n" + 
      "END;  \n";


    /*
     * Full resynch (initialization) code.
     * Errors are logged in the repository and re-raised.
     */
    static final String RESYNC_CODE = 
      "DECLARE\n"+
      "  l_changes_ts DATE;\n"+
      "BEGIN\n"+
      "  -- Initialization / resynch code\n"+
      "  EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_metrics';\n\n"+
      "  -- would rather later send duplicate config than miss some changes\n"+
      "  -- assumption: history code does not take more than 10 minutes\n"+
      "  l_changes_ts := sysdate - 1 / (24 * 6); \n\n"+
      "  -- populate metrics other than host config and oracle home target type\n"+
      "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics \n"+
      "    (target_name, target_type, snapshot_type, table_name)\n"+
      "    -- defaults used for:  addl_target_info, is_changed\n"+
      "  SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name\n"+
      "    FROM mgmt_ecm_gen_snapshot s, mgmt_ocm_upl_md_tbls h\n"+
      "   WHERE s.is_current = 'Y'\n"+
      "     AND s.target_type = h.target_type \n"+
      "     AND s.snapshot_type = h.snapshot_type\n"+
      "     AND NOT (s.target_type = 'host' and s.snapshot_type = 'host_configuration');\n\n"+
      "  COMMIT;\n\n"+
      "  -- populate oracle vm server pool target type metrics\n"+
      "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"+
      "    (target_name, target_type, snapshot_type, table_name)\n"+
      "    -- defaults used for:  addl_target_info, is_changed\n"+
      "  SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name\n"+
      "      FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h\n"+
      "    WHERE t.target_type = 'oracle_vm_server_pool' \n"+
      "     AND h.target_type = 'oracle_vm_server_pool';\n\n"+
      "  COMMIT;\n\n"+
      "  -- populate oracle guest vm target type metrics\n"+
      "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"+
      "    (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "    -- defaults used for:  is_changed\n"+
      "  SELECT gvm.vm_domain_name, h.target_type, h.snapshot_type, h.table_name, (gvm.vm_ovm_id  || '_APPEND_' || gvm.vm_uuid) \n"+
      "      FROM mgmt_virt_vm_master gvm, mgmt_ocm_upl_md_tbls h \n"+
      "    WHERE h.target_type = 'oracle_vm_guest' \n"+
      "     AND gvm.vm_ovm_id is not null\n"+
      "     AND h.snapshot_type = 'oracle_ovm_vm_config'; \n\n"+
      "  COMMIT;\n\n"+

      " -- populate vm_server as host\n"+
      " INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"+
      "    (target_name, target_type, snapshot_type, table_name)\n"+
      "    -- defaults used for:  addl_target_info, is_changed\n"+
      "  SELECT s.target_name, 'oracle_vm_server_host', s.snapshot_type, h.table_name\n"+
      "    FROM mgmt_ecm_gen_snapshot s, mgmt_ocm_upl_md_tbls h\n"+
      "   WHERE s.is_current = 'Y'\n"+
      "     AND s.target_type = 'oracle_vm_server'\n"+
      "     AND h.target_type = 'oracle_vm_server_host'\n"+
      "     AND s.snapshot_type = h.snapshot_type;\n\n"+
      "  COMMIT;\n\n"+

      "  -- populate metrics for host configs\n"+
      "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"+
      "    (target_name, target_type, snapshot_type, table_name) \n"+
      "    -- defaults used for:  addl_target_info, is_changed\n"+
      "  SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name\n"+
      "    FROM mgmt_ecm_snapshot s, mgmt_ocm_upl_md_tbls h\n"+
      "   WHERE s.is_current = 'Y'\n"+
      "     AND s.target_type = h.target_type\n"+
      "     AND s.snapshot_type = h.snapshot_type\n"+
      "     AND s.target_type = 'host' \n"+
      "     AND s.snapshot_type = 'host_configuration';\n\n"+
      "  COMMIT;\n\n"+
      "  -- populate oracle home target type metrics\n"+
      "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"+
      "    (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "    -- defaults used for:  is_changed\n"+
      "  SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name, c.container_location\n"+
      "    FROM mgmt_ecm_snapshot s, mgmt_inv_container c, \n"+
      "         (SELECT 'ECM$HIST_INV_COMPONENTS' as table_name FROM DUAL \n"+
      "           UNION ALL SELECT 'ECM$HIST_INV_PATCHES' FROM DUAL\n"+
      "           UNION ALL SELECT 'ECM$HIST_INV_PATCHSETS' FROM DUAL) h \n"+
      "   WHERE s.is_current = 'Y'\n"+
      "     AND s.target_type = 'host' \n"+
      "     AND s.snapshot_type = 'host_configuration'\n"+
      "     AND s.snapshot_guid = c.snapshot_guid\n"+
      "     AND c.container_type != 'I';\n\n"+
      "  COMMIT;\n\n"+
      "  MERGE INTO mgmt_ocm_upl_props p\n"+
      "  USING dual \n"+
      "     ON ( name = 'changes_ts' )\n"+
      "   WHEN MATCHED THEN UPDATE SET p.ts_value = l_changes_ts\n"+
      "   WHEN NOT MATCHED THEN INSERT (name, ts_value)\n"+
      "        VALUES ('changes_ts', l_changes_ts);\n\n"+
      "  -- update periodic full table since all its metrics are marked\n"+
      "  UPDATE mgmt_ocm_upl_periodic_full\n"+
      "     SET last_update = sysdate;\n\n"+
      "  -- increment resync_seq_num for older code\n" +
      "  UPDATE mgmt_ocm_upl_props\n" +
      "     SET num_value = num_value + 1\n" +
      "   WHERE name = 'resync_seq_num';\n\n" +
      "  -- update last full resynch timestamp\n"+
      "  MERGE INTO mgmt_ocm_upl_props p\n"+
      "  USING (SELECT SYSTIMESTAMP AT TIME ZONE 'GMT' AS ts FROM dual) t\n"+
      "     ON ( name = 'last_full_resync_ts_gmt' )\n"+
      "   WHEN MATCHED THEN UPDATE SET p.ts_value = t.ts\n"+
      "   WHEN NOT MATCHED THEN INSERT (name, ts_value) values\n"+
      "        ('last_full_resync_ts_gmt', t.ts);\n\n"+
      "  COMMIT;\n\n"+
      "EXCEPTION WHEN OTHERS THEN\n\n"+
      "  MGMT_LOG.LOG_ERROR('GCHARVESTER', -201,\n"+
      "    'Encountered a problem during [re]initialization of OCM upload: ' ||\n"+
      "      SQLCODE || ': ' || SQLERRM,\n"+
      "    v_log_level_in =>  MGMT_GLOBAL.G_ERROR);\n\n"+
      "  RAISE;\n\n"+
      "END;\n";


    /*
     * History based update of upload metadata for non-configuration tables
     * and host homes; on failure the time range is split into smaller
     * intervals and retried.
     * Interval constants are durations in days.
     */
    static final String HISTORY_POPULATE_CODE =
      "DECLARE\n"+
      "  l_min_ts DATE := NULL;\n"+
      "  l_max_ts DATE := NULL;\n"+
      "  l_prev_ts DATE := NULL;\n"+
      "  l_next_ts DATE := NULL;\n"+
      "  l_overall_interval NUMBER; -- overall number of days\n"+
      "  l_interval_div_by_4 NUMBER; -- above number divided by 4\n"+
      "  l_interval NUMBER := 1; -- number of days (used to split overall interval)\n"+
      "  l_split BOOLEAN := false; -- are we splitting into intervals?\n"+
      "  l_last_interval BOOLEAN := true; -- are we processing last interval?\n"+
      "BEGIN\n"+
      "  BEGIN\n"+
      "    SELECT ts_value INTO l_min_ts\n"+
      "      FROM mgmt_ocm_upl_props\n"+
      "     WHERE name = 'changes_ts';\n"+
      "  EXCEPTION WHEN NO_DATA_FOUND THEN\n"+
      "    raise_application_error(-20000, \n"+
      "      'Internal error: last update timestamp is unavailable to history-based code');\n"+
      "  END;\n\n"+
      "  -- select current timestamp minus 10 minutes (assumption: ECM history computation\n"+
      "  -- should be done within 10 minutes of when it starts)\n"+
      "  l_max_ts := sysdate - 1 / (24 * 6);\n\n"+
      "  l_prev_ts := l_min_ts;\n"+
      "  l_next_ts := l_max_ts;\n"+
      "  LOOP -- over intervals\n"+
      "    BEGIN\n\n"+
      "      -- update mgmt_ocm_upl_metrics with changes in the l_prev_ts to l_next_ts interval\n\n"+
      "      -- first, handle all new and old targets except for oracle homes \n"+
      "      MERGE INTO mgmt_ocm_upl_metrics p\n"+
      "      USING (\n\n"+
      "        SELECT DISTINCT s.new_left_target_name as target_name, s.target_type , \n"+
      "               s.snapshot_type, null as addl_target_info, h.table_name\n"+
      "          FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_ocm_upl_md_tbls h\n"+
      "         WHERE\n"+
      "           s.delta_type = 'HISTORY'\n"+
      "           AND e.row_guid = i.row_guid (+)\n"+
      "           AND (e.operation != 'SAME' OR e.operation IS NULL) \n"+
      "           AND s.delta_guid = e.delta_guid (+)\n"+
      "           AND s.delta_timestamp > l_prev_ts \n"+
      "           AND s.delta_timestamp <= l_next_ts \n"+
      "           AND s.target_type =  h.target_type\n"+
      "           AND s.snapshot_type = h.snapshot_type\n"+
      "           AND (i.collection_type = h.table_name OR e.delta_guid IS NULL)\n\n"+
      "         ) t\n"+
      "         ON (   p.target_type = t.target_type\n"+
      "            AND p.target_name = t.target_name\n"+
      "            AND p.snapshot_type = t.snapshot_type\n"+
      "            AND p.table_name = t.table_name\n"+
      "            AND p.addl_target_info is null \n"+
      "            )\n"+
      "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"+
      "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n\n"+
      "      COMMIT;\n\n"+
      "      -- handle oracle homes on new hosts\n"+
      "      MERGE INTO mgmt_ocm_upl_metrics p\n"+
      "      USING (\n\n"+
      "        SELECT DISTINCT s.target_name, 'host' as target_type, 'host_configuration' as snapshot_type, \n"+
      "               i.container_location as addl_target_info, h.table_name\n"+
      "          FROM (SELECT s.new_left_target_name as target_name -- cardinality hint? to drive overall query by timestamp index?\n"+
      "                  FROM mgmt_delta_snap s\n"+
      "                 WHERE s.delta_type = 'HISTORY'\n"+
      "                   AND s.delta_timestamp > l_prev_ts \n"+
      "                   AND s.delta_timestamp <= l_next_ts \n"+
      "                   AND s.target_type =  'host'\n"+
      "                   AND s.snapshot_type = 'host_configuration'\n"+
      "                   AND NOT EXISTS (SELECT * FROM mgmt_delta_entry e WHERE s.delta_guid = e.delta_guid)\n"+
      "               ) new_hosts,\n"+
      "               mgmt_ecm_snapshot s, mgmt_inv_container i,\n"+
      "               (SELECT 'ECM$HIST_INV_COMPONENTS' as table_name FROM DUAL \n"+
      "                   UNION ALL SELECT 'ECM$HIST_INV_PATCHES' FROM DUAL\n"+
      "                   UNION ALL SELECT 'ECM$HIST_INV_PATCHSETS' FROM DUAL) h\n"+
      "         WHERE s.target_name = new_hosts.target_name\n"+
      "           AND s.target_type = 'host'\n"+
      "           AND s.snapshot_type = 'host_configuration'\n"+
      "           AND s.is_current = 'Y'\n"+
      "           AND s.snapshot_guid = i.snapshot_guid   \n"+
      "           AND i.container_type != 'I'\n\n"+
      "          ) t \n"+
      "         ON (   p.target_type = t.target_type \n"+
      "            AND p.target_name = t.target_name \n"+
      "            AND p.snapshot_type = t.snapshot_type\n"+
      "            AND p.table_name = t.table_name\n"+
      "            AND p.addl_target_info = t.addl_target_info\n"+
      "            )\n"+
      "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"+
      "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n\n"+
      "      COMMIT;\n\n"+
      "      -- handle inserts/deletes/updates to oracle homes on existing hosts\n"+
      "      MERGE INTO mgmt_ocm_upl_metrics p\n"+
      "      USING (\n\n"+
      "        SELECT DISTINCT s.new_left_target_name as target_name, \n"+
      "               'host' as target_type, 'host_configuration' as snapshot_type, \n"+
      "               iv.value as addl_target_info, i.collection_type as table_name\n"+
      "          FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_delta_id_values iv\n"+
      "         WHERE s.delta_type = 'HISTORY' \n"+
      "           AND s.delta_timestamp > l_prev_ts \n"+
      "           AND s.delta_timestamp <= l_next_ts \n"+
      "           AND s.target_type = 'host'\n"+
      "           AND s.snapshot_type = 'host_configuration'\n"+
      "           AND s.delta_guid = e.delta_guid\n"+
      "           AND e.operation != 'SAME' \n"+
      "           AND e.row_guid = i.row_guid\n"+
      "           and i.collection_type in \n"+
      "               ('ECM$HIST_INV_COMPONENTS', \n"+
      "                'ECM$HIST_INV_PATCHSETS',\n"+
      "                'ECM$HIST_INV_PATCHES')\n"+
      "           and iv.delta_ids_guid = i.row_guid\n"+
      "           and iv.name = 'CONTAINER_LOCATION'\n"+
      "           and iv.value not like 'N/A%'\n\n"+
      "      ) t\n"+
      "         ON (    p.target_type = t.target_type\n"+
      "             AND p.target_name = t.target_name\n"+
      "             AND p.snapshot_type = t.snapshot_type\n"+
      "             AND p.table_name = t.table_name\n"+
      "             AND p.addl_target_info = t.addl_target_info\n"+
      "             )\n"+
      "        WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"+
      "        WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "             VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n\n"+
      "      COMMIT;\n\n"+
 
      "      -- OVSP target depends on OVS target for snapshot and history changes as it does not have any snapshot in EMGC\n" +
      "      -- First get the new OVS target or for which snapshot has chaned, now from assocs table get the corresponding\n" +
      "      -- OVSP target and other data from upl_md_table\n\n"+
      "      MERGE INTO mgmt_ocm_upl_metrics p\n"+
      "      USING (\n\n"+
      "         SELECT DISTINCT vva.vsp_target_name as target_name, h.target_type as target_type, h.snapshot_type as snapshot_type, \n"+
      "                         null as addl_target_info, h.table_name as table_name\n"+
      "           FROM (SELECT s.new_left_target_name as target_name , s.target_type as target_type\n"+
      "                           FROM mgmt_delta_snap s\n"+
      "                          WHERE s.delta_type = 'HISTORY'\n"+
      "                            AND s.delta_timestamp > l_prev_ts \n"+
      "                            AND s.delta_timestamp <= l_next_ts \n"+
      "                            AND s.target_type =  'oracle_vm_server'\n"+
      "                            AND s.snapshot_type = 'oracle_ovm_vs_config'\n"+
      "                            AND NOT EXISTS (SELECT * FROM mgmt_delta_entry e WHERE s.delta_guid = e.delta_guid)\n"+
      "                 ) new_vs, \n"+
      "                   mgmt_ovm_vs_vsp_assoc vva, mgmt_ovm_vsp_summary vsp, mgmt_ocm_upl_md_tbls h\n"+
      "          WHERE vva.vs_target_name = new_vs.target_name\n"+
      "            AND vva.vs_target_type = new_vs.target_type\n"+
      "            AND vva.vsp_target_guid = vsp.target_guid\n"+
      "            AND vva.vs_target_guid = vsp.mas_target_guid\n"+
      "            AND h.target_type = 'oracle_vm_server_pool'\n"+
      "            AND h.snapshot_type = 'oracle_ovm_vsp_config'\n\n"+
      "          ) t \n"+
      "         ON (   p.target_type = t.target_type \n"+
      "            AND p.target_name = t.target_name \n"+
      "            AND p.snapshot_type = t.snapshot_type\n"+
      "            AND p.table_name = t.table_name\n"+
      "            AND p.addl_target_info is null \n"+
      "            )\n"+
      "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"+
      "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n\n"+
      "      COMMIT;\n\n"+
 
      "      -- handle modifications to existing OVSPs\n"+
      "\n"+
      "      MERGE INTO mgmt_ocm_upl_metrics p\n"+
      "      USING (\n\n"+
      "         SELECT DISTINCT vva.vsp_target_name as target_name , h.target_type as target_type, h.snapshot_type as snapshot_type, \n"+
      "                         null as addl_target_info, h.table_name as table_name\n"+
      "           FROM (SELECT s.new_left_target_name as target_name, s.target_type as target_type\n"+
      "                  FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_delta_id_values iv\n"+
      "                 WHERE s.delta_type = 'HISTORY' \n"+
      "                   AND s.delta_timestamp > l_prev_ts \n"+
      "                   AND s.delta_timestamp <= l_next_ts \n"+
      "                   AND s.target_type = 'oracle_vm_server'\n"+
      "                   AND s.snapshot_type = 'oracle_ovm_vs_config'\n"+
      "                   AND s.delta_guid = e.delta_guid\n"+
      "                   AND e.operation != 'SAME' \n"+
      "                   AND e.row_guid = i.row_guid\n"+
      "                   AND iv.delta_ids_guid = i.row_guid\n"+
      "                ) changed_vs,\n"+
      "                  mgmt_ovm_vs_vsp_assoc vva,  mgmt_ovm_vsp_summary vsp, mgmt_ocm_upl_md_tbls h\n"+
      "          WHERE vva.vs_target_name = changed_vs.target_name\n"+
      "            AND vva.vs_target_type = changed_vs.target_type\n"+
      "            AND vva.vsp_target_guid = vsp.target_guid\n"+
      "            AND vva.vs_target_guid = vsp.mas_target_guid\n"+
      "            AND h.target_type = 'oracle_vm_server_pool'\n"+
      "            AND h.snapshot_type = 'oracle_ovm_vsp_config'\n\n"+
      "          ) t \n"+
      "         ON (   p.target_type = t.target_type \n"+
      "            AND p.target_name = t.target_name \n"+
      "            AND p.snapshot_type = t.snapshot_type\n"+
      "            AND p.table_name = t.table_name\n"+
      "            AND p.addl_target_info is null \n"+
      "            )\n"+
      "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"+
      "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n\n"+
      "      COMMIT;\n\n"+
 
      "      -- GVM target depends on OVS target for snapshot and history as it does not exists as a target in EMGC\n" +
      "      -- First get the new OVS target or for which snapshot has chaned, now from assocs table get the corresponding\n" +
      "      -- OVSP target guid , use the guid to find the GVMs from master table\n" +
      "      -- and other data from upl_md_table\n\n"+
      "      MERGE INTO mgmt_ocm_upl_metrics p\n"+
      "      USING (\n\n"+
      "        SELECT  DISTINCT gvm.vm_domain_name as target_name, h.target_type as target_type, h.snapshot_type as snapshot_type, \n"+
      "                (gvm.vm_ovm_id  || '_APPEND_' || gvm.vm_uuid) as addl_target_info, h.table_name as table_name\n"+
      "          FROM  (SELECT s.new_left_target_name as target_name, s.target_type as target_type\n"+
      "                          FROM mgmt_delta_snap s\n"+
      "                         WHERE s.delta_type = 'HISTORY'\n"+
      "                           AND s.delta_timestamp > l_prev_ts \n"+
      "                           AND s.delta_timestamp <= l_next_ts \n"+
      "                           AND s.target_type =  'oracle_vm_server'\n"+
      "                           AND s.snapshot_type = 'oracle_ovm_vs_config'\n"+
      "                           AND NOT EXISTS (SELECT * FROM mgmt_delta_entry e WHERE s.delta_guid = e.delta_guid)\n"+
      "                ) new_vs,\n"+
      "                  mgmt_virt_vm_master gvm, mgmt_ocm_upl_md_tbls h,mgmt_ovm_vs_vsp_assoc vva\n"+
      "         WHERE  vva.vs_target_name = new_vs.target_name\n"+
      "           AND  vva.vs_target_type = new_vs.target_type\n"+
      "           AND  vva.vsp_target_guid =gvm.server_pool_guid\n"+
      "           AND  h.target_type = 'oracle_vm_guest'\n"+
      "           AND  h.snapshot_type = 'oracle_ovm_vm_config'\n"+
      "           AND  gvm.vm_ovm_id is not null\n\n"+
      "          ) t \n"+
      "         ON (   p.target_type = t.target_type \n"+
      "            AND p.target_name = t.target_name \n"+
      "            AND p.snapshot_type = t.snapshot_type\n"+
      "            AND p.table_name = t.table_name\n"+
      "            AND p.addl_target_info = t.addl_target_info\n"+
      "            )\n"+
      "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"+
      "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n\n"+
      "      COMMIT;\n\n"+
 
      "      -- handle modifications to existing GVMs\n"+
      "\n"+
      "      MERGE INTO mgmt_ocm_upl_metrics p\n"+
      "      USING (\n\n"+
      "        SELECT  DISTINCT gvm.vm_domain_name as target_name, h.target_type as target_type, h.snapshot_type as snapshot_type, \n"+
      "                (gvm.vm_ovm_id  || '_APPEND_' || gvm.vm_uuid) as addl_target_info, h.table_name as table_name\n"+
      "          FROM  (SELECT s.new_left_target_name as target_name, s.target_type as target_type\n"+
      "                  FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_delta_id_values iv\n"+
      "                 WHERE s.delta_type = 'HISTORY' \n"+
      "                   AND s.delta_timestamp > l_prev_ts \n"+
      "                   AND s.delta_timestamp <= l_next_ts \n"+
      "                   AND s.target_type = 'oracle_vm_server'\n"+
      "                   AND s.snapshot_type = 'oracle_ovm_vs_config'\n"+
      "                   AND s.delta_guid = e.delta_guid\n"+
      "                   AND e.operation != 'SAME' \n"+
      "                   AND e.row_guid = i.row_guid\n"+
      "                   AND iv.delta_ids_guid = i.row_guid\n"+
      "                ) changed_vs,\n"+
      "                  mgmt_virt_vm_master gvm, mgmt_ocm_upl_md_tbls h,mgmt_ovm_vs_vsp_assoc vva\n"+
      "         WHERE  vva.vs_target_name = changed_vs.target_name\n"+
      "           AND  vva.vs_target_type = changed_vs.target_type\n"+
      "           AND  vva.vsp_target_guid =gvm.server_pool_guid\n"+
      "           AND  h.target_type = 'oracle_vm_guest'\n"+
      "           AND  h.snapshot_type = 'oracle_ovm_vm_config'\n"+
      "           AND  gvm.vm_ovm_id is not null\n\n"+
      "          ) t \n"+
      "         ON (   p.target_type = t.target_type \n"+
      "            AND p.target_name = t.target_name \n"+
      "            AND p.snapshot_type = t.snapshot_type\n"+
      "            AND p.table_name = t.table_name\n"+
      "            AND p.addl_target_info = t.addl_target_info\n"+
      "            )\n"+
      "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"+
      "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n\n"+
      "      COMMIT;\n\n"+

      "      -- oracle_vm_server_host target type depend on oracle_vm_server target types , handle new and existing  oracle_vm_server_host targets\n\n"+

      "      MERGE INTO mgmt_ocm_upl_metrics p\n"+
      "      USING (  \n\n"+
      "       SELECT DISTINCT s.new_left_target_name as target_name, h.target_type,\n"+
      "               s.snapshot_type, null as addl_target_info, h.table_name\n"+
      "          FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_ocm_upl_md_tbls h\n"+
      "         WHERE\n"+
      "           s.delta_type = 'HISTORY'\n"+
      "           AND e.row_guid = i.row_guid (+)\n"+
      "           AND (e.operation != 'SAME' OR e.operation IS NULL)\n"+
      "           AND s.delta_guid = e.delta_guid (+)\n"+
      "           AND s.delta_timestamp > l_prev_ts\n"+
      "           AND s.delta_timestamp <= l_next_ts\n"+
      "           AND s.target_type =  'oracle_vm_server'\n"+
      "           AND h.target_type = 'oracle_vm_server_host'\n"+
      "           AND s.snapshot_type = h.snapshot_type\n"+
      "           AND (i.collection_type = h.table_name OR e.delta_guid IS NULL)\n\n"+
      "         ) t\n"+
      "         ON (   p.target_type = t.target_type\n"+
      "            AND p.target_name = t.target_name\n"+
      "            AND p.snapshot_type = t.snapshot_type\n"+
      "            AND p.table_name = t.table_name\n"+
      "            AND p.addl_target_info is null\n"+
      "            )\n"+
      "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"+
      "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"+
      "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n\n"+
      "      COMMIT; \n\n"+

      "      IF (NOT l_split) OR l_last_interval THEN\n"+
      "        EXIT;\n"+
      "      ELSE -- split is on and this was not the last interval\n"+
      "        l_prev_ts := l_next_ts;\n"+
      "        l_next_ts := l_next_ts + l_interval;\n"+
      "        IF l_next_ts >= l_max_ts THEN\n"+
      "          l_next_ts := l_max_ts;\n"+
      "          l_last_interval := true;\n"+
      "        END IF;\n"+
      "      END IF;\n\n"+
      "    EXCEPTION WHEN OTHERS THEN\n"+
      "      -- did we already try to split?\n"+
      "      IF l_split THEN \n"+
      "        IF l_interval > 0.04 THEN\n"+
      "          -- last try: attempt minimal interval\n"+
      "          l_interval := 0.04;\n"+
      "        ELSE -- already tried minimal interval\n"+
      "          RAISE;\n"+
      "        END IF;\n"+
      "      ELSE -- had not tried to split yet\n"+
      "        -- split interval: try to split into at least 4 parts\n"+
      "        -- but no more than one day and no less than about an hour each.\n"+
      "        l_overall_interval := l_max_ts - l_min_ts;\n"+
      "        l_interval_div_by_4 := l_overall_interval / 4;\n"+
      "        IF l_interval_div_by_4 >= 1 THEN -- 1 day\n"+
      "          l_interval := 1;\n"+
      "        ELSIF l_interval_div_by_4 >= 0.5 THEN -- 12 hours\n"+
      "          l_interval := 0.5;\n"+
      "        ELSIF l_interval_div_by_4 >= 0.25 THEN -- 6 hours\n"+
      "          l_interval := 0.25;\n"+
      "        ELSIF l_interval_div_by_4 >= 0.125 THEN -- 3 hours\n"+
      "          l_interval := 1/8;\n"+
      "        ELSIF l_overall_interval > 0.04 THEN -- just less than an hour \n"+
      "          l_interval := 0.04;\n"+
      "        ELSE\n"+
      "          RAISE; -- overall interval is already too short\n"+
      "        END IF;\n"+
      "      END IF;\n\n"+
      "      l_split := true;\n"+
      "      l_last_interval := false;\n"+
      "      l_prev_ts := l_min_ts;\n"+
      "      l_next_ts := l_prev_ts + l_interval;\n"+
      "    END;\n"+
      "  END LOOP;\n\n"+
      "  UPDATE mgmt_ocm_upl_props\n"+
      "     SET ts_value = l_max_ts\n"+
      "   WHERE name = 'changes_ts';\n\n"+
      "  COMMIT;\n"+
      "EXCEPTION WHEN OTHERS THEN\n\n"+
      "  MGMT_LOG.LOG_ERROR('GCHARVESTER', -202, \n"+
      "    'Encountered a problem during history-based updates: ' ||\n"+
      "      SQLCODE || ': ' || SQLERRM,\n"+
      "    v_log_level_in =>  MGMT_GLOBAL.G_ERROR); \n"+
      "  RAISE;\n\n"+
      "END;\n";


    /*
     * Periodic full update of upload metadata for non-configuration tables:
     * marks as changed all metrics whose period has elapsed.
     */
    static final String PERIODIC_NON_HISTORY_POPULATE_CODE =
      "DECLARE \n"+
      "  l_cur_date DATE := sysdate;\n\n"+
      "  -- selects metrics to be updated \n"+
      "  CURSOR full_update_metrics IS\n"+
      "    SELECT target_type, snapshot_type, table_name\n"+
      "      FROM mgmt_ocm_upl_periodic_full f\n"+
      "     WHERE f.last_update IS NULL\n"+
      "        OR f.last_update + f.period < l_cur_date;\n"+
      "BEGIN\n\n"+
      "  FOR f IN full_update_metrics LOOP\n"+
      "    BEGIN \n"+
      "      UPDATE mgmt_ocm_upl_metrics m\n"+
      "         SET m.is_changed = 1\n"+
      "       WHERE m.target_type = f.target_type\n"+
      "         AND m.snapshot_type = f.snapshot_type\n"+
      "         AND m.table_name = f.table_name;\n\n"+
      "      UPDATE mgmt_ocm_upl_periodic_full pf \n"+
      "         SET pf.last_update = l_cur_date\n"+
      "       WHERE pf.target_type = f.target_type\n"+
      "         AND pf.snapshot_type = f.snapshot_type\n"+
      "         AND pf.table_name = f.table_name; \n\n"+
      "      COMMIT;\n\n"+
      "    EXCEPTION WHEN OTHERS THEN\n\n"+
      "      -- perform update in chunks\n"+
      "      DECLARE\n"+
      "        l_num NUMBER;\n"+
      "      BEGIN\n\n"+
      "        LOOP\n"+
      "          UPDATE mgmt_ocm_upl_metrics m\n"+
      "           SET m.is_changed = 1\n"+
      "         WHERE m.is_changed = 0\n"+
      "           AND m.target_type = f.target_type\n"+
      "           AND m.snapshot_type = f.snapshot_type\n"+
      "           AND m.table_name = f.table_name\n"+
      "           AND ROWNUM <= MGMT_GLOBAL.MAX_COMMIT; \n\n"+
      "          l_num := SQL%ROWCOUNT;\n\n"+
      "          COMMIT;\n\n"+
      "          EXIT WHEN l_num < MGMT_GLOBAL.MAX_COMMIT;\n"+
      "        END LOOP; \n\n"+
      "        UPDATE mgmt_ocm_upl_periodic_full pf\n"+
      "           SET pf.last_update = l_cur_date\n"+
      "         WHERE pf.target_type = f.target_type\n"+
      "           AND pf.snapshot_type = f.snapshot_type\n"+
      "           AND pf.table_name = f.table_name;\n\n"+
      "        COMMIT;\n\n"+
      "      EXCEPTION WHEN OTHERS THEN\n\n"+
      "        MGMT_LOG.LOG_ERROR('GCHARVESTER', -203, \n"+
      "          'Encountered a problem during full periodic updates for target type ' ||\n"+
      "          f.target_type || ', snapshot type ' || f.snapshot_type || ', metric ' || \n"+
      "          f.table_name || ': ' || SQLCODE || ': ' || SQLERRM,\n"+
      "          v_log_level_in =>  MGMT_GLOBAL.G_ERROR); \n\n"+
      "        RAISE;\n\n"+
      "      END;\n"+
      "    END;\n"+
      "  END LOOP; -- over full_update_metrics\n"+
      "END;\n";


    /*
     * Fills the staging table that will be used to chunk through,
     * numbering the distinct targets by a freshly created sequence.
     */

    static final String PREPARE_DATA_SHIPMENT_SQL =
    "BEGIN\n" +
    "  EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_metrics_tmp';\n" +
    "\n" +
    "  BEGIN\n" +
    "    EXECUTE IMMEDIATE 'DROP SEQUENCE mgmt_ocm_upl_seq';\n" +
    "  EXCEPTION WHEN OTHERS THEN NULL; -- ignore if it did not exist\n" +
    "  END;\n" +
    "\n" +
    "  EXECUTE IMMEDIATE 'CREATE SEQUENCE mgmt_ocm_upl_seq INCREMENT BY 1 START WITH 1 \n" +
    "    MAXVALUE 1.0E28 MINVALUE 1 CYCLE NOORDER';\n" +
    "\n" +
    "  EXECUTE IMMEDIATE\n" +
    "  'INSERT INTO mgmt_ocm_upl_metrics_tmp (target_name, target_type, idx)\n" +
    "   SELECT target_name, target_type, mgmt_ocm_upl_seq.nextval\n" +
    "     FROM (SELECT DISTINCT target_name, target_type \n" +
    "             FROM mgmt_ocm_upl_metrics\n" +
    "            ORDER BY target_name, target_type)';\n" +
    "\n" +
    "  COMMIT;\n" +
    "\n" +
    "END;\n";
     

/*
 * In batches of staged targets:
 * (1) deletes targets that no longer exist,
 * (2) removes Oracle homes that do not exist anymore, and
 * (3) inserts missing metric rows of Oracle homes.
 */ 

    static final String FIXUP_METRICS_SQL =
    "DECLARE \n" +
    "  BATCH_SIZE CONSTANT NUMBER := 512;\n" +
    "\n" +
    "  l_prev_idx NUMBER := 1; -- previous index (inclusive)\n" +
    "  l_next_idx NUMBER := l_prev_idx + BATCH_SIZE; -- next index (exclusive)\n" +
    "  l_max_idx NUMBER := 1;\n" +
    "BEGIN\n" +
    "\n" + 
    "  SELECT max(idx) INTO l_max_idx FROM mgmt_ocm_upl_metrics_tmp;\n" +
    "\n" +
    "  WHILE l_prev_idx <= l_max_idx LOOP -- for each batch of EM targets\n" +
    "\n" +
    "    -- delete targets that no longer exist\n" +
    "    DELETE FROM mgmt_ocm_upl_metrics m \n" +
    "     WHERE EXISTS (\n" +
    "             SELECT * \n" +
    "               FROM mgmt_ocm_upl_metrics_tmp t\n" +
    "              WHERE t.IDX >= l_prev_idx AND t.IDX < l_next_idx\n" +
    "                AND t.target_name = m.target_name\n" +
    "                -- skip GVM targets as they do not exists as targets in EM\n" +
    "                AND t.target_type != 'oracle_vm_guest'\n" +
    "                AND t.target_type != 'oracle_vm_server_host'\n" +
    "                AND t.target_type = m.target_type)\n" +
    "       AND NOT EXISTS (\n" +
    "             SELECT *\n" +
    "               FROM mgmt_targets tgt \n" +
    "              WHERE m.target_name = tgt.target_name\n" +
    "                AND m.target_type = tgt.target_type);\n" +
    "\n" +
    "    COMMIT;\n" +
    "\n" +
    "    -- delete no longer existing Oracle homes on hosts in the batch\n" +
    "    DELETE FROM mgmt_ocm_upl_metrics m \n" +
    "     WHERE m.target_type = 'host'\n" +
    "       AND m.addl_target_info IS NOT NULL\n" +
    "       AND EXISTS (\n" +
    "             SELECT * \n" +
    "               FROM mgmt_ocm_upl_metrics_tmp t\n" +
    "              WHERE t.IDX >= l_prev_idx AND t.IDX < l_next_idx\n" +
    "                AND t.target_name = m.target_name\n" +
    "                AND t.target_type = m.target_type)\n" +
    "       AND NOT EXISTS (\n" +
    "             SELECT *\n" +
    "               FROM mgmt_ecm_snapshot s, mgmt_inv_container c\n" +
    "              WHERE s.target_name = m.target_name\n" +
    "                AND s.target_type = m.target_type\n" +
    "                AND s.snapshot_type = 'host_configuration'\n" +
    "                AND s.is_current = 'Y'\n" +
    "                AND s.snapshot_guid = c.snapshot_guid\n" +
    "                AND c.container_location = m.addl_target_info);\n" +
    "\n" +
    "    COMMIT;\n" +
    "\n" +
    "    FOR home IN -- get homes with missing metrics\n" +
    "      (SELECT target_name, addl_target_info\n" +
    "        FROM (SELECT /*+ LEADING(T)  USE_NL(T,M) INDEX(M MGMT_OCM_UPL_METRICS_UK) */ \n" +
    "                      m.target_name, m.addl_target_info, COUNT(*) metric_count\n" +
    "                 FROM mgmt_ocm_upl_metrics_tmp t, mgmt_ocm_upl_metrics m\n" +
    "                WHERE t.IDX >= l_prev_idx AND t.IDX < l_next_idx\n" +
    "                  AND t.target_name = m.target_name\n" +
    "                  AND t.target_type = m.target_type\n" +
    "                  AND t.target_type = 'host'\n" +
    "                  AND m.addl_target_info IS NOT NULL\n" +
    "                  GROUP BY m.target_name, m.addl_target_info)\n" +
    "       WHERE metric_count < 3)\n" +
    "    LOOP\n" +
    "      -- insert missing metric rows\n" +
    "      MERGE INTO mgmt_ocm_upl_metrics p\n" +
    "      USING (SELECT 'ECM$HIST_INV_COMPONENTS' as table_name FROM DUAL \n" +
    "               UNION ALL SELECT 'ECM$HIST_INV_PATCHES' FROM DUAL\n" +
    "               UNION ALL SELECT 'ECM$HIST_INV_PATCHSETS' FROM DUAL) h\n" +
    "         ON (p.target_type = 'host'\n" +
    "        AND p.target_name = home.target_name\n" +
    "        AND p.snapshot_type = 'host_configuration'\n" +
    "        AND p.addl_target_info = home.addl_target_info\n" +
    "        AND p.table_name = h.table_name)\n" +
    "       WHEN MATCHED THEN UPDATE SET p.is_changed = p.is_changed \n" +
    "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n" +
    "            VALUES (home.target_name, 'host', 'host_configuration', h.table_name, home.addl_target_info);\n" +
    "    END LOOP;\n" +
    "\n" +
    "    COMMIT;\n" +
    "\n" +
    "    l_prev_idx := l_next_idx;  \n" +
    "    l_next_idx := l_next_idx + BATCH_SIZE;\n" +
    "\n" +
    "  END LOOP; -- for each target batch\n" +
    "END;\n";


    /*
     * Logs an error in the repository; the error message is bound.
     */
    static final String LOG_ERROR_TO_REP =
        "BEGIN\n"+
        "  MGMT_LOG.LOG_ERROR('GCHARVESTER', -200, ?,\n"+
        "    v_log_level_in => MGMT_GLOBAL.G_ERROR);\n"+
        "END;    \n";

}
