-- Tables read and written by the xervlet framework and its utilities.
-- Loads on PostgreSQL and on MySQL/MariaDB.

create table xervlet (
  projectid     int,
  projectname   varchar(64),
  https         varchar(5),
  logging       varchar(5),
  logfile       varchar(255),
  invalidate    int,
  maxoutputsize int,
  outputdir     varchar(255)
);

create table connection (
  projectid int,
  url       varchar(255),
  username  varchar(64),
  password  varchar(64),
  server    varchar(255),
  port      varchar(8),
  dbase     varchar(64),
  statement varchar(64)
);

create table classfiles (
  name      varchar(64),
  class     varchar(255),
  projectid int
);

create table beans (
  project varchar(64),
  name    varchar(64),
  class   varchar(255)
);

create table htmlfiles (
  name      varchar(64),
  filename  varchar(255),
  projectid int
);

create table userprofile (
  userid    int,
  username  varchar(64),
  password  varchar(64),
  fullname  varchar(128),
  iso_num   varchar(32),
  userlevel int,
  groupid   varchar(32),
  custapp   int,
  custcont  int
);

create table submenu (
  submenuid int,
  menuid    int,
  command   varchar(64),
  submenu   varchar(255),
  oldentry  int
);

create table userroles (
  userid   int,
  roleid   int,
  oldentry int
);

create table ACCESSLOG (
  ip        varchar(64),
  server    varchar(255),
  username  varchar(64),
  timestamp timestamp null,
  attempts  int default 1
);

create table nextnum (
  type    varchar(32),
  nextnum int
);
