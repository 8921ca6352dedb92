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

-- загрузка данных источников (seltevo.billing.server.load): задачи на загрузку файла источника
-- за час (count - сколько попыток осталось) и задачи на обработку загруженных данных
-- (param - id источника). Помесячные source_data_YYYYMM и data_log_error_YYYYMM создаются
-- самими загрузчиками и обработчиками.
CREATE TABLE task_load (
    id int(11) NOT NULL auto_increment,
    source_id int(11) NOT NULL,
    dt datetime NOT NULL,
    count int(11) NOT NULL default 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE task_proccess (
    id int(11) NOT NULL auto_increment,
    mid int(11) NOT NULL,
    dt datetime NOT NULL,
    param int(11) NOT NULL,
    PRIMARY KEY (id),
    KEY mid_dt (mid, dt)
) DEFAULT CHARSET=utf8mb4;

-- договор: период действия
ALTER TABLE contract ADD COLUMN date1 date default NULL, ADD COLUMN date2 date default NULL;

-- параметры договоров: type - код типа (1 текст, 2 адрес, 3 флаг, 4 список, 5 дата, 6 e-mail,
-- 7 мультисписок), значения - в contract_parameter_type_<type>
CREATE TABLE contract_parameter (
    id int(11) NOT NULL auto_increment,
    type tinyint(4) NOT NULL default 1,
    title varchar(150) NOT NULL,
    sort int(11) NOT NULL default 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- значения справочников параметров-списков и мультисписков
CREATE TABLE contract_parameter_list_value (
    id int(11) NOT NULL auto_increment,
    pid int(11) NOT NULL,
    title varchar(250) NOT NULL,
    in_use tinyint(1) NOT NULL default 1,
    sort int(11) NOT NULL default 0,
    PRIMARY KEY (id),
    KEY pid (pid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_parameter_type_1 (
    cid int(11) NOT NULL,
    pid int(11) NOT NULL,
    val varchar(250) NOT NULL,
    PRIMARY KEY (cid, pid)
) DEFAULT CHARSET=utf8mb4;

-- адрес: дом справочника (hid), квартира, комната, подъезд, этаж, комментарий и адрес строкой
CREATE TABLE contract_parameter_type_2 (
    cid int(11) NOT NULL,
    pid int(11) NOT NULL,
    hid int(11) NOT NULL,
    flat varchar(10) NOT NULL default '',
    room varchar(10) NOT NULL default '',
    pod int(11) NOT NULL default 0,
    floor int(11) NOT NULL default 0,
    comment varchar(250) NOT NULL default '',
    address varchar(250) NOT NULL default '',
    PRIMARY KEY (cid, pid),
    KEY hid (hid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_parameter_type_3 (
    cid int(11) NOT NULL,
    pid int(11) NOT NULL,
    val tinyint(1) NOT NULL,
    PRIMARY KEY (cid, pid)
) DEFAULT CHARSET=utf8mb4;

-- список: код значения справочника, 0 - своё значение custom_value
CREATE TABLE contract_parameter_type_4 (
    cid int(11) NOT NULL,
    pid int(11) NOT NULL,
    val int(11) NOT NULL,
    custom_value varchar(250) NOT NULL default '',
    PRIMARY KEY (cid, pid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_parameter_type_5 (
    cid int(11) NOT NULL,
    pid int(11) NOT NULL,
    val date default NULL,
    PRIMARY KEY (cid, pid)
) DEFAULT CHARSET=utf8mb4;

-- e-mail: по строке на адрес
CREATE TABLE contract_parameter_type_6 (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    pid int(11) NOT NULL,
    email varchar(250) NOT NULL,
    name varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY cid_pid (cid, pid)
) DEFAULT CHARSET=utf8mb4;

-- мультисписок: по строке на значение; val -1 - своё значение custom_value
CREATE TABLE contract_parameter_type_7 (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    pid int(11) NOT NULL,
    val int(11) NOT NULL,
    custom_value varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY cid_pid (cid, pid)
) DEFAULT CHARSET=utf8mb4;

-- справочник адресов
CREATE TABLE address_country (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE address_city (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    country_id int(11) NOT NULL default 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE address_street (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    cityid int(11) NOT NULL,
    PRIMARY KEY (id),
    KEY cityid (cityid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE address_area (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    cityid int(11) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE address_quarter (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    cityid int(11) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE address_house (
    id int(11) NOT NULL auto_increment,
    streetid int(11) NOT NULL,
    house int(11) NOT NULL,
    frac varchar(30) NOT NULL default '',
    areaid int(11) NOT NULL default 0,
    quarterid int(11) NOT NULL default 0,
    post_index varchar(10) NOT NULL default '',
    amount int(11) NOT NULL default 0,
    comment varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY streetid (streetid)
) DEFAULT CHARSET=utf8mb4;

-- архив удалённых договоров: папки (вложенные через parent_id) и копии договоров (XML данных
-- договора) с путём папки через "/"
CREATE TABLE contract_archive_folder (
    id int(11) NOT NULL auto_increment,
    parent_id int(11) NOT NULL default 0,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO contract_archive_folder (id, parent_id, title) VALUES (1, 0, 'Удалённые договоры');

CREATE TABLE contract_archive (
    id int(11) NOT NULL auto_increment,
    folder varchar(250) NOT NULL,
    cid int(11) NOT NULL,
    title varchar(150) NOT NULL,
    date datetime NOT NULL,
    data mediumtext NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- карточки договора: шаблон - XSLT, превращающий данные договора (<contract> с <parameter>) в
-- XSL-FO, который верстает Apache FOP
CREATE TABLE contract_card (
    id varchar(50) NOT NULL,
    title varchar(150) NOT NULL,
    template mediumtext NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO contract_card (id, title, template) VALUES ('main', 'Карточка договора',
'<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:template match="/contract">
    <fo:root font-family="DejaVu Sans, sans-serif" font-size="11pt">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="A4">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="16pt" font-weight="bold" space-after="6mm">Карточка договора <xsl:value-of select="@title"/></fo:block>
          <fo:block space-after="2mm">Период: <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></fo:block>
          <fo:block space-after="6mm">Комментарий: <xsl:value-of select="@comment"/></fo:block>
          <fo:table table-layout="fixed" width="100%" border="0.5pt solid black">
            <fo:table-column column-width="60mm"/>
            <fo:table-column column-width="110mm"/>
            <fo:table-body>
              <fo:table-row>
                <fo:table-cell border="0.5pt solid black" padding="1mm"><fo:block font-weight="bold">Параметр</fo:block></fo:table-cell>
                <fo:table-cell border="0.5pt solid black" padding="1mm"><fo:block font-weight="bold">Значение</fo:block></fo:table-cell>
              </fo:table-row>
              <xsl:for-each select="parameter">
                <fo:table-row>
                  <fo:table-cell border="0.5pt solid black" padding="1mm"><fo:block><xsl:value-of select="@title"/></fo:block></fo:table-cell>
                  <fo:table-cell border="0.5pt solid black" padding="1mm"><fo:block><xsl:value-of select="."/></fo:block></fo:table-cell>
                </fo:table-row>
              </xsl:for-each>
            </fo:table-body>
          </fo:table>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>');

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

-- договоры для скриптов импорта (ConvertUtil) и журналы входов в веб-кабинет.
-- Группы договора - биты маски group_mask (группа N - бит N), pswd - пароль веб-кабинета.
ALTER TABLE contract ADD COLUMN pswd varchar(50) NOT NULL default '', ADD COLUMN group_mask bigint(20) NOT NULL default 0;

-- тарифные планы и тарифы договоров (date2 NULL - бессрочно)
CREATE TABLE tariff_plan (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_tariff (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    tariff_plan_id int(11) NOT NULL,
    date1 date default NULL,
    date2 date default NULL,
    comment varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY cid (cid)
) DEFAULT CHARSET=utf8mb4;

-- модули, подключённые договору
CREATE TABLE contract_module (
    cid int(11) NOT NULL,
    mid int(11) NOT NULL,
    PRIMARY KEY (cid, mid)
) DEFAULT CHARSET=utf8mb4;

-- примечания договора
CREATE TABLE contract_note (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    title varchar(150) NOT NULL,
    text text NOT NULL,
    PRIMARY KEY (id),
    KEY cid (cid)
) DEFAULT CHARSET=utf8mb4;

-- платежи и начисления договоров по дням; type_id - тип платежа или начисления
CREATE TABLE contract_payment (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    date date NOT NULL,
    type_id int(11) NOT NULL,
    sum decimal(15,2) NOT NULL,
    user_id int(11) NOT NULL default 0,
    comment varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY cid_date (cid, date)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_charge (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    date date NOT NULL,
    type_id int(11) NOT NULL,
    sum decimal(15,2) NOT NULL,
    user_id int(11) NOT NULL default 0,
    comment varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY cid_date (cid, date)
) DEFAULT CHARSET=utf8mb4;

-- баланс договора за месяц: входящий остаток, платежи и начисления месяца
CREATE TABLE contract_balance (
    cid int(11) NOT NULL,
    year int(11) NOT NULL,
    month int(11) NOT NULL,
    incoming decimal(15,2) NOT NULL,
    payment decimal(15,2) NOT NULL,
    charge decimal(15,2) NOT NULL,
    PRIMARY KEY (cid, year, month)
) DEFAULT CHARSET=utf8mb4;

-- периоды статусов договоров (date2 NULL - бессрочно)
CREATE TABLE contract_status (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    status int(11) NOT NULL,
    date1 date NOT NULL,
    date2 date default NULL,
    user_id int(11) NOT NULL default 0,
    comment varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY cid (cid)
) DEFAULT CHARSET=utf8mb4;

-- входы в веб-кабинет договора: успешные и неудачные
CREATE TABLE contract_logon_ok (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    dt datetime NOT NULL,
    ip varchar(50) NOT NULL default '',
    session_id varchar(100) NOT NULL default '',
    password_type varchar(50) NOT NULL default '',
    PRIMARY KEY (id),
    KEY cid_dt (cid, dt)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_logon_error (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    dt datetime NOT NULL,
    ip varchar(50) NOT NULL default '',
    login varchar(150) NOT NULL default '',
    error_code int(11) NOT NULL default 0,
    request_data varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY cid_dt (cid, dt)
) DEFAULT CHARSET=utf8mb4;

-- клиенты (контрагенты) договоров: тип лица договора (0 - физическое, 1 - юридическое), домен и
-- шаблон комментария (0 - нет)
ALTER TABLE contract ADD COLUMN person_type tinyint(4) NOT NULL default 0, ADD COLUMN domain_id int(11) NOT NULL default 0,
    ADD COLUMN comment_pattern_id int(11) NOT NULL default 0;

-- шаблоны комментария договора: ${указатель JSON} - значение из данных клиента договора
CREATE TABLE contract_comment_pattern (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    pattern varchar(250) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- клиенты: type - 0 физическое лицо, 1 юридическое; data - JSON-документ {"customer":{...}}
CREATE TABLE customer (
    id int(11) NOT NULL auto_increment,
    type tinyint(4) NOT NULL default 0,
    data mediumtext NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- привязки договоров к клиентам на период (date2 NULL - без конца) с лицевым счётом клиента,
-- текущим у договора (0 - не выбран)
CREATE TABLE customer_link (
    id int(11) NOT NULL auto_increment,
    contract_id int(11) NOT NULL,
    customer_id int(11) NOT NULL,
    customer_account bigint(20) NOT NULL default 0,
    date1 datetime NOT NULL,
    date2 datetime default NULL,
    PRIMARY KEY (id),
    KEY contract_id (contract_id),
    KEY customer_id (customer_id)
) DEFAULT CHARSET=utf8mb4;

-- лицевые счета клиентов
CREATE TABLE customer_account (
    account bigint(20) NOT NULL,
    customer_id int(11) NOT NULL,
    PRIMARY KEY (account),
    KEY customer_id (customer_id)
) DEFAULT CHARSET=utf8mb4;

-- история изменений данных клиентов: поле (указатель JSON), новое значение, кто и когда
CREATE TABLE customer_log (
    id int(11) NOT NULL auto_increment,
    customer_id int(11) NOT NULL,
    field_key varchar(250) NOT NULL,
    value mediumtext,
    user_id int(11) NOT NULL,
    dt datetime NOT NULL,
    PRIMARY KEY (id),
    KEY customer_field (customer_id, field_key)
) DEFAULT CHARSET=utf8mb4;

-- объекты договоров (задача 6)
-- типы объектов; modules - коды экземпляров модулей объектов типа через запятую
CREATE TABLE contract_object_type (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    name_makros varchar(250) NOT NULL default '',
    comment varchar(250) NOT NULL default '',
    hidden tinyint(1) NOT NULL default 0,
    modules varchar(250) NOT NULL default '',
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- параметры объектов: type - 1 текст, 3 флаг, 4 список, 5 дата, 8 адрес
CREATE TABLE contract_object_param (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    type tinyint(4) NOT NULL default 1,
    comment varchar(250) NOT NULL default '',
    history tinyint(1) NOT NULL default 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_object_param_list_value (
    id int(11) NOT NULL auto_increment,
    pid int(11) NOT NULL,
    title varchar(250) NOT NULL,
    PRIMARY KEY (id),
    KEY pid (pid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_object (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    type_id int(11) NOT NULL,
    title varchar(250) NOT NULL,
    date1 date default NULL,
    date2 date default NULL,
    PRIMARY KEY (id),
    KEY cid (cid)
) DEFAULT CHARSET=utf8mb4;

-- значения параметров объектов; у списка val - код значения справочника, 0 - своё custom_value
CREATE TABLE contract_object_param_value (
    object_id int(11) NOT NULL,
    pid int(11) NOT NULL,
    val varchar(250) NOT NULL,
    custom_value varchar(250) NOT NULL default '',
    PRIMARY KEY (object_id, pid)
) DEFAULT CHARSET=utf8mb4;

-- периоды статусов объектов (статусы - contract_status)
CREATE TABLE contract_object_status (
    id int(11) NOT NULL auto_increment,
    object_id int(11) NOT NULL,
    status_id int(11) NOT NULL,
    date1 date NOT NULL,
    date2 date default NULL,
    comment varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY object_id (object_id)
) DEFAULT CHARSET=utf8mb4;

-- сущности модулей, привязанные к объектам
CREATE TABLE contract_object_module (
    id int(11) NOT NULL auto_increment,
    object_id int(11) NOT NULL,
    module_id int(11) NOT NULL,
    name varchar(150) NOT NULL,
    data varchar(250) NOT NULL default '',
    date1 date default NULL,
    date2 date default NULL,
    comment varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY object_id (object_id)
) DEFAULT CHARSET=utf8mb4;

-- статусы договоров и объектов
CREATE TABLE contract_status_list (
    id int(11) NOT NULL,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO contract_status_list (id, title) VALUES (0, 'активен'), (1, 'в отключении'), (2, 'отключен'), (3, 'закрыт'),
    (4, 'приостановлен'), (5, 'в подключении');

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

-- issue 5: шаблоны договоров, генераторы номеров и последовательности

-- шаблоны договоров: списки кодов (modules, plugins, labels, tariff_groups, tariffs, параметры
-- мастера) - через запятую, objects - "тип:количество,..."; pattern_id - шаблон комментария,
-- name_pattern_id - генератор номера, fc - лицо (1 юридическое), mode - 1 дебет
CREATE TABLE contract_pattern (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    hidden tinyint(1) NOT NULL default 0,
    days_to_live int(11) NOT NULL default 0,
    name_pattern_id int(11) NOT NULL default 0,
    domain_id int(11) NOT NULL default 0,
    closesumma decimal(12,2) NOT NULL default 0,
    limit_mode varchar(10) NOT NULL default 'off',
    fc tinyint(1) NOT NULL default 0,
    mode tinyint(1) NOT NULL default 0,
    status int(11) NOT NULL default 0,
    pattern_id int(11) NOT NULL default 0,
    params_group_id int(11) NOT NULL default 0,
    web_menu_id int(11) NOT NULL default -1,
    pattern_mode varchar(10) NOT NULL default 'basic',
    master_handler_class varchar(250) NOT NULL default '',
    master_required_parameter_ids varchar(250) NOT NULL default '',
    master_optional_parameter_ids varchar(250) NOT NULL default '',
    master_tariff_mode varchar(50) NOT NULL default '',
    modules varchar(250) NOT NULL default '',
    plugins varchar(250) NOT NULL default '',
    labels varchar(250) NOT NULL default '',
    tariff_groups varchar(250) NOT NULL default '',
    tariffs varchar(250) NOT NULL default '',
    script_id int(11) NOT NULL default 0,
    objects varchar(250) NOT NULL default '',
    group_mask bigint(20) NOT NULL default 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- именованные номера: счётчик num под названием title
CREATE TABLE contract_pattern_named_number (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    num int(11) NOT NULL default 0,
    PRIMARY KEY (id),
    UNIQUE KEY title (title)
) DEFAULT CHARSET=utf8mb4;

-- генераторы номеров (type - BGGeneratorType) и последовательности (type - BGSequenceType,
-- mode - BGSequenceMode)
CREATE TABLE bg_generator (
    id int(11) NOT NULL auto_increment,
    type varchar(20) NOT NULL,
    title varchar(150) NOT NULL default '',
    pattern varchar(250) NOT NULL,
    sequence_id int(11) NOT NULL default 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE bg_sequence (
    id int(11) NOT NULL auto_increment,
    type varchar(20) NOT NULL,
    title varchar(150) NOT NULL default '',
    counter bigint(20) NOT NULL default 0,
    mode varchar(20) NOT NULL,
    reset_date datetime default NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- группы параметров договора, шаблоны комментария договора, веб-меню личного кабинета
CREATE TABLE contract_parameter_group (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;



CREATE TABLE web_menu (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- статусы договоров (issue 14 их дополнит)

-- тарифные планы и группы тарифов с их планами (issue 8 их дополнит)


-- типы объектов договоров (общее с issue 6: оставить одну версию)


-- issue 5, общее с issue 11 (права пользователей), минимально - оставить одну версию: домены
-- (parent_id 0 - верхний уровень), роль пользователя, наборы прав ролей с их доменами (через
-- запятую), плагины, метки договоров
CREATE TABLE domain (
    id int(11) NOT NULL auto_increment,
    parent_id int(11) NOT NULL default 0,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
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

-- метки договоров (parent_id 0 - верхний уровень)
CREATE TABLE contract_label (
    id int(11) NOT NULL auto_increment,
    parent_id int(11) NOT NULL default 0,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- тарифные опции и их режимы активации, опции договоров, типы начислений

-- типы начислений; flags: бит 1 - тип для расходов тарифных опций
CREATE TABLE charge_type (
    id int(11) NOT NULL auto_increment,
    parent_id int(11) NOT NULL default 0,
    title varchar(150) NOT NULL,
    flags int(11) NOT NULL default 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO charge_type (id, title, flags) VALUES (1, 'Абонентская плата', 0), (2, 'Тарифные опции', 1);

-- тарифные опции; наборы кодов (тарифные планы, метки договоров, опции) - через запятую
CREATE TABLE tariff_option (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    tariff_ids text NOT NULL,
    contract_labels text NOT NULL,
    depends text NOT NULL,
    incompatible text NOT NULL,
    hide_for_web tinyint(1) NOT NULL default 0,
    hide_for_contract_groups_mode tinyint(1) NOT NULL default 0,
    hide_for_contract_labels text NOT NULL,
    comment text NOT NULL,
    description text NOT NULL,
    config text NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

-- режимы активации опций: период режима, правило периода активации, деактивация, удаление, расход
CREATE TABLE tariff_option_activate_mode (
    id int(11) NOT NULL auto_increment,
    option_id int(11) NOT NULL,
    title varchar(150) NOT NULL default '',
    date1 date default NULL,
    date2 date default NULL,
    period_mode int(11) NOT NULL default 0,
    period_col int(11) NOT NULL default 0,
    activate_period varchar(250) default NULL,
    deactivation_mode int(11) NOT NULL default 0,
    reactivation_mode int(11) NOT NULL default 0,
    delete_mode int(11) NOT NULL default 0,
    delete_charge_mode int(11) NOT NULL default 0,
    charge_type_id int(11) NOT NULL default 0,
    charge_summa decimal(15,2) NOT NULL default 0,
    PRIMARY KEY (id),
    KEY option_id (option_id)
) DEFAULT CHARSET=utf8mb4;

-- опции договоров: период действия (time2 NULL - бессрочно), время деактивации, расход активации
CREATE TABLE contract_tariff_option (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    option_id int(11) NOT NULL,
    mode_id int(11) NOT NULL,
    time1 datetime NOT NULL,
    time2 datetime default NULL,
    deactivated_time datetime default NULL,
    summa decimal(15,2) NOT NULL default 0,
    charge_id int(11) NOT NULL default 0,
    user_id int(11) NOT NULL default 0,
    comment varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY cid (cid)
) DEFAULT CHARSET=utf8mb4;

-- метки договоров: пока только дерево меток для выбора в настройке тарифных опций

-- issue 14: монитор статусов, скрипты договора, автоплатеж
-- лимит баланса договора (closesumma) и субдоговоры: super_cid - договор-владелец (0 - нет),
-- sub_mode 1 - субдоговор с независимым балансом
ALTER TABLE contract ADD COLUMN IF NOT EXISTS closesumma decimal(15,2) NOT NULL default 0,
    ADD COLUMN IF NOT EXISTS super_cid int(11) NOT NULL default 0, ADD COLUMN IF NOT EXISTS sub_mode tinyint(4) NOT NULL default 0;

-- метки договоров (дерево через parent_id) и метки договора
CREATE TABLE IF NOT EXISTS contract_label (
    id int(11) NOT NULL auto_increment,
    parent_id int(11) NOT NULL default 0,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS contract_label_link (
    cid int(11) NOT NULL,
    label_id int(11) NOT NULL,
    PRIMARY KEY (cid, label_id)
) DEFAULT CHARSET=utf8mb4;

-- услуги экземпляров модулей и наработка договоров по услугам за месяц
CREATE TABLE service (
    id int(11) NOT NULL auto_increment,
    mid int(11) NOT NULL,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_service_account (
    cid int(11) NOT NULL,
    sid int(11) NOT NULL,
    year int(11) NOT NULL,
    month int(11) NOT NULL,
    amount decimal(15,2) NOT NULL,
    PRIMARY KEY (cid, sid, year, month)
) DEFAULT CHARSET=utf8mb4;

-- скрипты поведения, назначенные договорам (date2 NULL - бессрочно)
CREATE TABLE contract_script (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    script_id int(11) NOT NULL,
    date1 date NOT NULL,
    date2 date default NULL,
    comment varchar(250) NOT NULL default '',
    PRIMARY KEY (id),
    KEY cid (cid)
) DEFAULT CHARSET=utf8mb4;

-- автоплатеж: периоды, когда он разрешён (date2 NULL - разрешён сейчас), кто разрешил и запретил
CREATE TABLE contract_autopayment (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    date1 datetime NOT NULL,
    user_id1 int(11) NOT NULL default 0,
    date2 datetime default NULL,
    user_id2 int(11) NOT NULL default 0,
    PRIMARY KEY (id),
    KEY cid (cid)
) DEFAULT CHARSET=utf8mb4;

-- текущий режим автоплатежа: mode - 1 еженедельный, 2 ежемесячный, 3 автоматический (нет строки -
-- выключен), data - параметры режима строками autopayment.mode.<режим>.<ключ>=значение, date -
-- время включения
CREATE TABLE contract_autopayment_mode (
    cid int(11) NOT NULL,
    mode int(11) NOT NULL,
    data text NOT NULL,
    date datetime NOT NULL,
    PRIMARY KEY (cid)
) DEFAULT CHARSET=utf8mb4;

-- тарифы (задача 8): у плана и персонального тарифа своё дерево (tariff_tree, flush_time -
-- когда оповещены серверные приложения); face - лицо договоров (0 - любое, 1 - физ., 2 - юр.)
ALTER TABLE tariff_plan ADD COLUMN used tinyint(1) NOT NULL default 1, ADD COLUMN title_web varchar(150) NOT NULL default '',
    ADD COLUMN use_title_in_web tinyint(1) NOT NULL default 1, ADD COLUMN face tinyint(4) NOT NULL default 0,
    ADD COLUMN mask varchar(250) NOT NULL default '', ADD COLUMN config text NOT NULL default '',
    ADD COLUMN comment text NOT NULL default '', ADD COLUMN description text NOT NULL default '',
    ADD COLUMN tree_id int(11) NOT NULL default 0;

-- tariff_group_id: -1 - группа договора по умолчанию, 0 - нет
ALTER TABLE contract_tariff ADD COLUMN tariff_group_id int(11) NOT NULL default 0, ADD COLUMN pos int(11) NOT NULL default 0;

CREATE TABLE tariff_tree (
    id int(11) NOT NULL auto_increment,
    flush_time datetime default NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tariff_tree_node (
    id int(11) NOT NULL auto_increment,
    tree_id int(11) NOT NULL,
    parent_id int(11) NOT NULL default 0,
    title varchar(250) NOT NULL,
    data text NOT NULL default '',
    PRIMARY KEY (id),
    KEY tree_id (tree_id)
) DEFAULT CHARSET=utf8mb4;

-- метки тарифов и планов, метки договоров и фильтр плана по ним, домены
CREATE TABLE tariff_label (
    id int(11) NOT NULL auto_increment,
    parent_id int(11) NOT NULL default 0,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tariff_plan_label (
    tpid int(11) NOT NULL,
    label_id int(11) NOT NULL,
    PRIMARY KEY (tpid, label_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tariff_contract_label (
    tpid int(11) NOT NULL,
    label_id int(11) NOT NULL,
    PRIMARY KEY (tpid, label_id)
) DEFAULT CHARSET=utf8mb4;

-- группы тарифов (transfer_mode - переход с 1 - сегодня, 4 - завтра, 2 - начала недели,
-- 3 - начала месяца), их планы (date2 NULL - бессрочно), группа договора
CREATE TABLE tariff_group (
    id int(11) NOT NULL auto_increment,
    title varchar(150) NOT NULL,
    pos int(11) NOT NULL default 0,
    transfer_mode int(11) NOT NULL default 1,
    days_forward int(11) NOT NULL default 0,
    domain_id int(11) NOT NULL default 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tariff_group_tariff (
    gid int(11) NOT NULL,
    tpid int(11) NOT NULL,
    date1 date default NULL,
    date2 date default NULL,
    comment varchar(250) NOT NULL default '',
    KEY gid (gid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_tariff_group (
    cid int(11) NOT NULL,
    gid int(11) NOT NULL,
    PRIMARY KEY (cid)
) DEFAULT CHARSET=utf8mb4;

-- переменные планов (type - TariffVarType, mid 0 - любой модуль, up_id - переменная
-- родительского тарифа) и их значения на период; NULL - значение из родительского тарифа
CREATE TABLE tariff_var (
    id int(11) NOT NULL auto_increment,
    tpid int(11) NOT NULL,
    up_id int(11) NOT NULL default 0,
    mid int(11) NOT NULL default 0,
    type varchar(50) NOT NULL,
    title varchar(150) NOT NULL,
    default_value text default NULL,
    PRIMARY KEY (id),
    KEY tpid (tpid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tariff_var_value (
    id int(11) NOT NULL auto_increment,
    var_id int(11) NOT NULL,
    date1 date default NULL,
    date2 date default NULL,
    value text default NULL,
    PRIMARY KEY (id),
    KEY var_id (var_id)
) DEFAULT CHARSET=utf8mb4;

-- значения переменных и счётчики тарифов договоров, персональные тарифы
CREATE TABLE contract_tariff_var (
    contract_tariff_id int(11) NOT NULL,
    var_id int(11) NOT NULL,
    value text NOT NULL,
    PRIMARY KEY (contract_tariff_id, var_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE contract_tariff_counter (
    contract_tariff_id int(11) NOT NULL,
    title varchar(150) NOT NULL,
    value decimal(15,5) NOT NULL default 0,
    KEY contract_tariff_id (contract_tariff_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE personal_tariff (
    id int(11) NOT NULL auto_increment,
    cid int(11) NOT NULL,
    title varchar(150) NOT NULL,
    title_web varchar(150) NOT NULL default '',
    pos int(11) NOT NULL default 0,
    date1 date default NULL,
    date2 date default NULL,
    config text NOT NULL default '',
    tree_id int(11) NOT NULL default 0,
    PRIMARY KEY (id),
    KEY cid (cid)
) DEFAULT CHARSET=utf8mb4;

-- загрузчик договоров: типы платежей, типы аккаунтов модуля Voice (mid - экземпляр модуля)
CREATE TABLE payment_type (
    id int(11) NOT NULL auto_increment,
    parent_id int(11) NOT NULL default 0,
    title varchar(150) NOT NULL,
    flags int(11) NOT NULL default 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO payment_type (id, title) VALUES (1, 'Наличные'), (2, 'Банк');

CREATE TABLE voice_account_spec (
    id int(11) NOT NULL auto_increment,
    mid int(11) NOT NULL,
    title varchar(150) NOT NULL,
    PRIMARY KEY (id),
    KEY mid (mid)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO module (id, name, title) VALUES (3, 'voice', 'Voice');
INSERT INTO voice_account_spec (mid, title) VALUES (3, 'Телефонный номер');
