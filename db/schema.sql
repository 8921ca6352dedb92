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

-- модуль телефонии (issue 10): экземпляр модуля с кодом 2, его группы диапазонов номеров и
-- карты цен по префиксам
INSERT INTO module (id, name, title) VALUES (2, 'phone', 'Телефония');

CREATE TABLE range_map_2 (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE range_map_item_2 (
    id int(11) NOT NULL auto_increment,
    map_id int(11) NOT NULL,
    range_from varchar(30) NOT NULL,
    range_to varchar(30) NOT NULL,
    date1 date default NULL,
    date2 date default NULL,
    title varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY map_id (map_id, range_from)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE cost_map_2 (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE cost_map_item_2 (
    id int(11) NOT NULL auto_increment,
    map_id int(11) NOT NULL,
    code varchar(30) NOT NULL,
    cost decimal(14,5) NOT NULL,
    title varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    UNIQUE KEY code (map_id, code)
) DEFAULT CHARSET=utf8mb4;
