-- Схема БД биллинга: таблицы и строки, без которых программа не работает.

CREATE TABLE user (
    id int(11) NOT NULL auto_increment,
    login varchar(50) NOT NULL,
    pswd varchar(50) NOT NULL,
    name varchar(150) NOT NULL default '',
    PRIMARY KEY (id),
    UNIQUE KEY login (login)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO user (id, login, pswd, name) VALUES (1, 'admin', 'admin', 'Администратор');

-- экземпляры модулей
CREATE TABLE module (
    id int(11) NOT NULL auto_increment,
    name varchar(50) NOT NULL,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO module (id, name, title) VALUES (1, 'ipn', 'IPN');

CREATE TABLE contract (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    comment varchar(250) NOT NULL default '',
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- пул IP-ресурсов модуля IPN (mid 1)
CREATE TABLE ip_resource_category_1 (
    id int(11) NOT NULL auto_increment,
    title varchar(200) NOT NULL,
    comment varchar(250) NOT NULL,
    parent_id int(11) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE ip_resource_range_1 (
    id int(11) NOT NULL auto_increment,
    category_id int(11) NOT NULL,
    date1 date default NULL,
    date2 date default NULL,
    ip1 bigint(20) NOT NULL,
    ip2 bigint(20) NOT NULL,
    PRIMARY KEY (id),
    KEY idx (category_id, date1, date2, ip1, ip2)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE ip_resource_use_1 (
    id int(11) NOT NULL auto_increment,
    resource_id int(11) NOT NULL,
    item_id int(11) NOT NULL default 0,
    contract_id int(11) NOT NULL,
    date1 date default NULL,
    date2 date default NULL,
    ip1 bigint(20) NOT NULL,
    ip2 bigint(20) NOT NULL,
    PRIMARY KEY (id),
    KEY resource_id (resource_id)
) DEFAULT CHARSET=utf8mb4;

-- реализации поиска договоров, известные серверу (module_id 0 - ядро); сервер держит их в
-- памяти и перечитывает по ContractSearchService.reloadCache
CREATE TABLE contract_search_impl (
    id int(11) NOT NULL auto_increment,
    module_id int(11) NOT NULL default 0,
    class varchar(250) NOT NULL,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY impl (class, module_id)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO contract_search_impl (module_id, class, title)
VALUES (0, 'ru.seltevo.bgbilling.kernel.contract.search.client.ContractFilter_Address', 'Поиск по адресу');

-- реализации поиска договоров, выбранные для поиска
CREATE TABLE contract_search_selected (
    id int(11) NOT NULL auto_increment,
    module_id int(11) NOT NULL default 0,
    class varchar(250) NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY impl (class, module_id)
) DEFAULT CHARSET=utf8mb4;

-- права пользователей: роли, наборы разрешений, группы и расширенные действия, запись действий
-- пользователей и незарегистрированные запросы; домены, метки договоров, параметры договоров и
-- объектов, установленные модули
ALTER TABLE user
    ADD COLUMN role_id int(11) NOT NULL default 0,
    ADD COLUMN admin tinyint(1) NOT NULL default 0;

UPDATE user SET admin=1 WHERE id=1;

-- установленные модули и плагины (type - module или plugin); name - компонент прав
CREATE TABLE installed_module (
    id int(11) NOT NULL auto_increment,
    name varchar(50) NOT NULL,
    title varchar(150) NOT NULL,
    type varchar(10) NOT NULL default 'module',
    PRIMARY KEY (id),
    UNIQUE KEY name (name, type)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO installed_module (name, title, type) VALUES ('ipn', 'IPN', 'module');

CREATE TABLE role (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE role_permission_kit (
    role_id int(11) NOT NULL,
    kit_id int(11) NOT NULL,
    PRIMARY KEY (role_id, kit_id),
    KEY kit_id (kit_id)
) DEFAULT CHARSET=utf8mb4;

-- наборы разрешений; списки - через запятую (доступ к параметрам - "код:чтение:запись")
CREATE TABLE permission_kit (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    description text NOT NULL,
    domain_ids text NOT NULL,
    contract_labels text NOT NULL,
    pids text NOT NULL,
    contract_objects text NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- действия набора: mid - "0" ядро, "pN" плагин, иначе экземпляр модуля
CREATE TABLE permission_kit_action (
    kit_id int(11) NOT NULL,
    mid varchar(10) NOT NULL,
    action_id int(11) NOT NULL,
    PRIMARY KEY (kit_id, mid, action_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE permission_kit_action_group (
    kit_id int(11) NOT NULL,
    group_id int(11) NOT NULL,
    PRIMARY KEY (kit_id, group_id),
    KEY group_id (group_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE bgs_action_group (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE bgs_action_group_action (
    group_id int(11) NOT NULL,
    mid varchar(10) NOT NULL,
    action_id int(11) NOT NULL,
    PRIMARY KEY (group_id, mid, action_id)
) DEFAULT CHARSET=utf8mb4;

-- расширенные действия: базовое действие компонента с условием
CREATE TABLE bgs_action_expression (
    id int(11) NOT NULL auto_increment,
    title varchar(250) NOT NULL,
    component_id varchar(50) NOT NULL,
    service_id int(11) NOT NULL,
    service_name varchar(150) NOT NULL default '',
    service_operation varchar(150) NOT NULL default '',
    service_expression text NOT NULL,
    PRIMARY KEY (id),
    KEY component (component_id, service_id)
) DEFAULT CHARSET=utf8mb4;

-- записи действий пользователей; end_time NULL - запись идёт
CREATE TABLE request_record_log (
    id int(11) NOT NULL auto_increment,
    user_id int(11) NOT NULL,
    title varchar(250) NOT NULL,
    start_time datetime NOT NULL,
    end_time datetime default NULL,
    PRIMARY KEY (id),
    KEY user_id (user_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE request_record_action (
    log_id int(11) NOT NULL,
    module_id varchar(10) NOT NULL,
    action_id int(11) NOT NULL,
    description varchar(250) NOT NULL default '',
    service varchar(150) NOT NULL default '',
    operation varchar(150) NOT NULL default '',
    PRIMARY KEY (log_id, module_id, action_id)
) DEFAULT CHARSET=utf8mb4;

-- запросы, не покрытые действиями прав; record_key - "service_<сервис>_<операция>" или
-- "action_<модуль>_<действие>"
CREATE TABLE unreg_request (
    record_key varchar(250) NOT NULL,
    module_id varchar(10) NOT NULL,
    module_name varchar(150) NOT NULL default '',
    service varchar(150) default NULL,
    operation varchar(150) default NULL,
    action varchar(150) default NULL,
    user_id int(11) NOT NULL,
    contract_id int(11) NOT NULL default 0,
    last_time datetime NOT NULL,
    PRIMARY KEY (record_key)
) DEFAULT CHARSET=utf8mb4;

-- домены (parent_id 0 - верхний уровень)
CREATE TABLE domain (
    id int(11) NOT NULL auto_increment,
    parent_id int(11) NOT NULL default 0,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- метки договоров (parent_id 0 - верхний уровень)
CREATE TABLE contract_label (
    id int(11) NOT NULL auto_increment,
    parent_id int(11) NOT NULL default 0,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- параметры договоров и параметры объектов договоров
CREATE TABLE contract_parameter (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    type tinyint(4) NOT NULL default 1,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_object_parameter (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    type tinyint(4) NOT NULL default 1,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;
