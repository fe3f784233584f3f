CREATE TABLE IF NOT EXISTS sys_user (
    id VARCHAR(64) PRIMARY KEY,
    loginname VARCHAR(100) NOT NULL UNIQUE,
    username VARCHAR(100),
    password VARCHAR(128),
    salt VARCHAR(64),
    sex VARCHAR(10),
    mobile VARCHAR(32),
    birthday VARCHAR(32),
    position VARCHAR(100),
    jobTitle VARCHAR(100),
    unitid VARCHAR(64),
    schoolTime VARCHAR(32),
    registeredResidence VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS sys_unit (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(255),
    unitlevel INT,
    unionid VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS sys_union (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS sys_role (
    id VARCHAR(64) PRIMARY KEY,
    code VARCHAR(100) NOT NULL
);
CREATE TABLE IF NOT EXISTS sys_user_role (
    userid VARCHAR(64) NOT NULL,
    roleid VARCHAR(64) NOT NULL,
    unionid VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS sys_file (
    id VARCHAR(64) PRIMARY KEY,
    filename VARCHAR(255),
    filepath VARCHAR(255),
    source INT
);
CREATE TABLE IF NOT EXISTS sys_log (
    id VARCHAR(64) PRIMARY KEY,
    type VARCHAR(32),
    tag VARCHAR(100),
    src VARCHAR(255),
    ip VARCHAR(64),
    createdBy VARCHAR(64),
    username VARCHAR(100),
    loginname VARCHAR(100),
    param TEXT,
    msg VARCHAR(255),
    result TEXT
);
CREATE TABLE IF NOT EXISTS user (
    id VARCHAR(64) PRIMARY KEY,
    unitid VARCHAR(64),
    unionid VARCHAR(64),
    member INT,
    welfareMember INT
);
