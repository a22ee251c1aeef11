-- Initial schema
CREATE TABLE IF NOT EXISTS players (
    uuid             CHAR(36)     NOT NULL,
    username         VARCHAR(64)  NOT NULL,
    nickname         VARCHAR(255) NULL,
    nickname_norm    VARCHAR(255) NULL,
    first_join       BIGINT       NOT NULL,
    last_seen        BIGINT       NOT NULL,
    playtime_seconds BIGINT       NOT NULL DEFAULT 0,
    afk_seconds      BIGINT       NOT NULL DEFAULT 0,
    last_world       VARCHAR(128) NULL,
    PRIMARY KEY (uuid),
    INDEX idx_players_username (username),
    INDEX idx_players_nickname_norm (nickname_norm)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS player_settings (
    uuid        CHAR(36)    NOT NULL,
    setting_key VARCHAR(64) NOT NULL,
    value       TEXT        NULL,
    PRIMARY KEY (uuid, setting_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS audit_log (
    id         BIGINT       NOT NULL AUTO_INCREMENT,
    actor_uuid CHAR(36)     NULL,
    actor_name VARCHAR(64)  NOT NULL,
    action     VARCHAR(64)  NOT NULL,
    target     VARCHAR(255) NULL,
    details    TEXT         NULL,
    created_at BIGINT       NOT NULL,
    PRIMARY KEY (id),
    INDEX idx_audit_log_action (action, id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS cooldowns (
    uuid         CHAR(36)     NOT NULL,
    cooldown_key VARCHAR(128) NOT NULL,
    expires_at   BIGINT       NOT NULL,
    PRIMARY KEY (uuid, cooldown_key),
    INDEX idx_cooldowns_expires_at (expires_at)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS collection_box (
    id           BIGINT       NOT NULL AUTO_INCREMENT,
    owner_uuid   CHAR(36)     NOT NULL,
    item_data    MEDIUMBLOB   NOT NULL,
    data_version INT          NOT NULL,
    reason       VARCHAR(255) NOT NULL,
    created_at   BIGINT       NOT NULL,
    claimed_at   BIGINT       NULL,
    PRIMARY KEY (id),
    INDEX idx_collection_box_owner (owner_uuid, claimed_at, id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS spawns (
    spawn_key  VARCHAR(64)  NOT NULL,
    world      VARCHAR(128) NOT NULL,
    x          DOUBLE       NOT NULL,
    y          DOUBLE       NOT NULL,
    z          DOUBLE       NOT NULL,
    yaw        FLOAT        NOT NULL,
    pitch      FLOAT        NOT NULL,
    updated_at BIGINT       NOT NULL,
    PRIMARY KEY (spawn_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS homes (
    owner_uuid CHAR(36)     NOT NULL,
    name_lower VARCHAR(64)  NOT NULL,
    name       VARCHAR(64)  NOT NULL,
    world      VARCHAR(128) NOT NULL,
    x          DOUBLE       NOT NULL,
    y          DOUBLE       NOT NULL,
    z          DOUBLE       NOT NULL,
    yaw        FLOAT        NOT NULL,
    pitch      FLOAT        NOT NULL,
    icon       VARCHAR(64)  NULL,
    created_at BIGINT       NOT NULL,
    PRIMARY KEY (owner_uuid, name_lower)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS warps (
    name_lower VARCHAR(64)  NOT NULL,
    name       VARCHAR(64)  NOT NULL,
    world      VARCHAR(128) NOT NULL,
    x          DOUBLE       NOT NULL,
    y          DOUBLE       NOT NULL,
    z          DOUBLE       NOT NULL,
    yaw        FLOAT        NOT NULL,
    pitch      FLOAT        NOT NULL,
    permission VARCHAR(255) NULL,
    category   VARCHAR(64)  NULL,
    icon       VARCHAR(64)  NULL,
    hidden     BOOLEAN      NOT NULL DEFAULT FALSE,
    created_by CHAR(36)     NULL,
    created_at BIGINT       NOT NULL,
    PRIMARY KEY (name_lower)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS back_locations (
    uuid       CHAR(36)     NOT NULL,
    world      VARCHAR(128) NOT NULL,
    x          DOUBLE       NOT NULL,
    y          DOUBLE       NOT NULL,
    z          DOUBLE       NOT NULL,
    yaw        FLOAT        NOT NULL,
    pitch      FLOAT        NOT NULL,
    reason     VARCHAR(32)  NOT NULL,
    created_at BIGINT       NOT NULL,
    PRIMARY KEY (uuid)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS kit_claims (
    uuid        CHAR(36)    NOT NULL,
    kit_id      VARCHAR(64) NOT NULL,
    last_claim  BIGINT      NOT NULL,
    claim_count INT         NOT NULL DEFAULT 0,
    PRIMARY KEY (uuid, kit_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS ignores (
    uuid         CHAR(36) NOT NULL,
    ignored_uuid CHAR(36) NOT NULL,
    created_at   BIGINT   NOT NULL,
    PRIMARY KEY (uuid, ignored_uuid)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;
