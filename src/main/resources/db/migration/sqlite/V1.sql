-- Initial schema
CREATE TABLE IF NOT EXISTS players (
    uuid             TEXT    NOT NULL PRIMARY KEY,
    username         TEXT    NOT NULL COLLATE NOCASE,
    nickname         TEXT,
    nickname_norm    TEXT,
    first_join       BIGINT  NOT NULL,
    last_seen        BIGINT  NOT NULL,
    playtime_seconds BIGINT  NOT NULL DEFAULT 0,
    afk_seconds      BIGINT  NOT NULL DEFAULT 0,
    last_world       TEXT
);
CREATE INDEX IF NOT EXISTS idx_players_username ON players (username);
CREATE INDEX IF NOT EXISTS idx_players_nickname_norm ON players (nickname_norm);

CREATE TABLE IF NOT EXISTS player_settings (
    uuid        TEXT NOT NULL,
    setting_key TEXT NOT NULL,
    value       TEXT,
    PRIMARY KEY (uuid, setting_key)
);

CREATE TABLE IF NOT EXISTS audit_log (
    id         INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    actor_uuid TEXT,
    actor_name TEXT    NOT NULL,
    action     TEXT    NOT NULL,
    target     TEXT,
    details    TEXT,
    created_at BIGINT  NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_audit_log_action ON audit_log (action, id);

CREATE TABLE IF NOT EXISTS cooldowns (
    uuid         TEXT   NOT NULL,
    cooldown_key TEXT   NOT NULL,
    expires_at   BIGINT NOT NULL,
    PRIMARY KEY (uuid, cooldown_key)
);
CREATE INDEX IF NOT EXISTS idx_cooldowns_expires_at ON cooldowns (expires_at);

CREATE TABLE IF NOT EXISTS collection_box (
    id           INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    owner_uuid   TEXT    NOT NULL,
    item_data    BLOB    NOT NULL,
    data_version INTEGER NOT NULL,
    reason       TEXT    NOT NULL,
    created_at   BIGINT  NOT NULL,
    claimed_at   BIGINT
);
CREATE INDEX IF NOT EXISTS idx_collection_box_owner ON collection_box (owner_uuid, claimed_at, id);

CREATE TABLE IF NOT EXISTS spawns (
    spawn_key  TEXT   NOT NULL PRIMARY KEY,
    world      TEXT   NOT NULL,
    x          DOUBLE NOT NULL,
    y          DOUBLE NOT NULL,
    z          DOUBLE NOT NULL,
    yaw        REAL   NOT NULL,
    pitch      REAL   NOT NULL,
    updated_at BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS homes (
    owner_uuid TEXT   NOT NULL,
    name_lower TEXT   NOT NULL,
    name       TEXT   NOT NULL,
    world      TEXT   NOT NULL,
    x          DOUBLE NOT NULL,
    y          DOUBLE NOT NULL,
    z          DOUBLE NOT NULL,
    yaw        REAL   NOT NULL,
    pitch      REAL   NOT NULL,
    icon       TEXT,
    created_at BIGINT NOT NULL,
    PRIMARY KEY (owner_uuid, name_lower)
);

CREATE TABLE IF NOT EXISTS warps (
    name_lower TEXT    NOT NULL PRIMARY KEY,
    name       TEXT    NOT NULL,
    world      TEXT    NOT NULL,
    x          DOUBLE  NOT NULL,
    y          DOUBLE  NOT NULL,
    z          DOUBLE  NOT NULL,
    yaw        REAL    NOT NULL,
    pitch      REAL    NOT NULL,
    permission TEXT,
    category   TEXT,
    icon       TEXT,
    hidden     BOOLEAN NOT NULL DEFAULT 0,
    created_by TEXT,
    created_at BIGINT  NOT NULL
);

CREATE TABLE IF NOT EXISTS back_locations (
    uuid       TEXT   NOT NULL PRIMARY KEY,
    world      TEXT   NOT NULL,
    x          DOUBLE NOT NULL,
    y          DOUBLE NOT NULL,
    z          DOUBLE NOT NULL,
    yaw        REAL   NOT NULL,
    pitch      REAL   NOT NULL,
    reason     TEXT   NOT NULL,
    created_at BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS kit_claims (
    uuid        TEXT    NOT NULL,
    kit_id      TEXT    NOT NULL,
    last_claim  BIGINT  NOT NULL,
    claim_count INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (uuid, kit_id)
);

CREATE TABLE IF NOT EXISTS ignores (
    uuid         TEXT   NOT NULL,
    ignored_uuid TEXT   NOT NULL,
    created_at   BIGINT NOT NULL,
    PRIMARY KEY (uuid, ignored_uuid)
);
