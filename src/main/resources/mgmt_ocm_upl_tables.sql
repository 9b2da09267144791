-- Upload tables of the configuration harvester, created once in the
-- repository database by its owner before the first harvest.

-- properties of the upload: versions, timestamps and counters by name
CREATE TABLE mgmt_ocm_upl_props
(
    name VARCHAR2(64) PRIMARY KEY,
    num_value NUMBER,
    str_value VARCHAR2(4000),
    ts_value DATE
);

-- metrics of each target; is_changed is 1 for a metric still to be shipped
CREATE TABLE mgmt_ocm_upl_metrics
(
    target_name VARCHAR2(256) NOT NULL,
    target_type VARCHAR2(64) NOT NULL,
    snapshot_type VARCHAR2(64) NOT NULL,
    table_name VARCHAR2(64) NOT NULL,
    addl_target_info VARCHAR2(512),
    is_changed NUMBER(1) DEFAULT 1 NOT NULL,
    CONSTRAINT mgmt_ocm_upl_metrics_uk UNIQUE
        (target_name, target_type, snapshot_type, table_name, addl_target_info)
);

-- staged targets of a shipment, numbered from 1
CREATE TABLE mgmt_ocm_upl_metrics_tmp
(
    target_name VARCHAR2(256),
    target_type VARCHAR2(64),
    idx NUMBER
);

-- metadata: the metric tables harvested for each target and snapshot type
CREATE TABLE mgmt_ocm_upl_md_tbls
(
    target_type VARCHAR2(64),
    snapshot_type VARCHAR2(64),
    table_name VARCHAR2(64),
    kind VARCHAR2(32)
);

-- metadata: metrics shipped whole every period (in days)
CREATE TABLE mgmt_ocm_upl_periodic_full
(
    target_type VARCHAR2(64),
    snapshot_type VARCHAR2(64),
    table_name VARCHAR2(64),
    period NUMBER,
    last_update DATE
);
