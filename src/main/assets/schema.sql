create table SessionContext (id integer primary key, userid integer, sessionStart integer, sessionEnd integer, sessionType integer);
create table PersonMobile (id integer primary key, loginname text, passwordsalt text, passwordhash text, firstname text, lastname text, photo text, language_id integer, tag text, barcode text);
create table Personrole (id integer primary key, person_id integer, role_id integer, validfrom integer, validtil integer);
create table Role (id integer primary key, alias text, description text);
create table Inventory (id integer primary key, location_id integer, name text);
create table Inventoryorder (id integer primary key, location_id integer, person_id integer, created integer);
create table Inventoryorderitem (id integer primary key, inventoryorder_id integer, inventory_id integer);
