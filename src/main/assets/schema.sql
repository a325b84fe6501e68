create table SessionContext (id integer primary key, userid integer, sessionStart integer, sessionEnd integer, sessionType integer);
create table PersonMobile (id integer primary key, loginname text, passwordsalt text, passwordhash text, firstname text, lastname text, photo text, language_id integer, tag text, barcode text);
create table Personrole (id integer primary key, person_id integer, role_id integer, validfrom integer, validtil integer);
create table Role (id integer primary key, alias text, description text);
