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

-- issue 12: публикация событий в MQ, скрипты поведения, глобальные скрипты, динамический код,
-- планировщик заданий

-- серверы очередей сообщений (MQ), в которые публикуются события
CREATE TABLE mq_server (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL default '',
    url varchar(250) NOT NULL default '',
    user_name varchar(100) NOT NULL default '',
    user_password varchar(100) NOT NULL default '',
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- правила публикации событий: событие, сервер, точка обмена (очередь), параметры доставки
CREATE TABLE mq_event (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL default '',
    event varchar(250) NOT NULL default '',
    mq_server_id int(11) NOT NULL default 0,
    destination varchar(250) NOT NULL default '',
    delivery_mode int(11) NOT NULL default 2,
    priority int(11) NOT NULL default 4,
    time_to_live bigint(20) NOT NULL default 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- типы событий, на которые назначаются обработчики: класс события ядра (module_id 0) или
-- экземпляра модуля; contract=1 - событие затрагивает договоры
CREATE TABLE event_type (
    id int(11) NOT NULL auto_increment,
    module_id int(11) NOT NULL default 0,
    event_id varchar(250) NOT NULL,
    title varchar(150) NOT NULL,
    contract tinyint(1) NOT NULL default 0,
    PRIMARY KEY (id),
    UNIQUE KEY event (module_id, event_id)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO event_type (module_id, event_id, title, contract) VALUES
(0, 'ru.seltevo.bgbilling.kernel.customer.server.event.CustomerCreatedEvent', 'Контрагент создан', 1),
(0, 'ru.seltevo.bgbilling.kernel.customer.server.event.CustomerChangedEvent', 'Контрагент изменён', 1),
(0, 'ru.seltevo.bgbilling.kernel.customer.server.event.CustomerDeletedEvent', 'Контрагент удалён', 1);

-- скрипты поведения: наборы обработчиков событий, назначаемые договорам
CREATE TABLE event_script (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- обработчики событий скриптов поведения; script_id 0 - глобальные обработчики
CREATE TABLE event_script_link (
    id int(11) NOT NULL auto_increment,
    script_id int(11) NOT NULL default 0,
    title varchar(150) NOT NULL default '',
    event_key varchar(300) NOT NULL,
    class_name varchar(250) NOT NULL,
    PRIMARY KEY (id),
    KEY script_id (script_id)
) DEFAULT CHARSET=utf8mb4;

-- глобальные скрипты
CREATE TABLE global_script_link (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL default '',
    class_name varchar(250) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- динамический код: исходные тексты классов, которые компилирует сервер
CREATE TABLE dynamic_code (
    class_name varchar(250) NOT NULL,
    source mediumtext NOT NULL,
    PRIMARY KEY (class_name)
) DEFAULT CHARSET=utf8mb4;

-- задачи планировщика, известные серверу: класс задачи модуля (module_id 0 - ядро) и описание
-- её параметров (JSON-массив [{key, defaultValue, title}])
CREATE TABLE scheduler_task_class (
    id int(11) NOT NULL auto_increment,
    module_id int(11) NOT NULL default 0,
    class varchar(250) NOT NULL,
    title varchar(150) NOT NULL,
    parameters text NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY class (class)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO scheduler_task_class (module_id, class, title, parameters) VALUES
(0, 'ru.seltevo.bgbilling.kernel.script.server.GlobalScriptTask', 'Выполнение глобального скрипта',
 '[{"key": "script.id", "defaultValue": "", "title": "Код глобального скрипта"}]');

-- задания планировщика: время запуска - маски минут, часов, дней месяца, дней недели, месяцев
-- (0 - любое значение), период действия date1-date2, приоритет 1-3, состояние ENABLED/DISABLED
CREATE TABLE scheduled_task (
    id int(11) NOT NULL auto_increment,
    comment varchar(250) NOT NULL default '',
    status varchar(20) NOT NULL default 'ENABLED',
    priority int(11) NOT NULL default 2,
    date1 date default NULL,
    date2 date default NULL,
    min bigint(20) NOT NULL default 0,
    hour int(11) NOT NULL default 0,
    day int(11) NOT NULL default 0,
    dow int(11) NOT NULL default 0,
    month int(11) NOT NULL default 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- задачи задания, выполняются по порядку pos
CREATE TABLE scheduled_task_item (
    id int(11) NOT NULL auto_increment,
    task_id int(11) NOT NULL,
    pos int(11) NOT NULL,
    module_id int(11) NOT NULL,
    plugin tinyint(1) NOT NULL default 0,
    class varchar(250) NOT NULL,
    title varchar(150) NOT NULL default '',
    params text NOT NULL,
    priority int(11) NOT NULL default 0,
    status varchar(20) NOT NULL default 'ENABLED',
    comment varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY task_id (task_id)
) DEFAULT CHARSET=utf8mb4;

-- журнал запусков задач заданий
CREATE TABLE scheduled_task_log (
    id int(11) NOT NULL auto_increment,
    task_id int(11) NOT NULL,
    task_title varchar(150) NOT NULL default '',
    start_time datetime(3) NOT NULL,
    finish_time datetime(3) NOT NULL,
    PRIMARY KEY (id),
    KEY start_time (start_time, task_id)
) DEFAULT CHARSET=utf8mb4;
