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
    type tinyint(4) NOT NULL,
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
