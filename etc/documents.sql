-- Tables of the documents area. Folder 0 is the root and has no row.
-- The _mod tables hold the read and write lists: one row an entry, object_id the folder or
-- document, entity a login or a group code (is_group), is_write the write list, else the read list.
CREATE TABLE IF NOT EXISTS prg_docufolders (
	id bigserial PRIMARY KEY,
	sid bigint NOT NULL,
	field01 text NOT NULL,
	creating_date timestamp,
	created_from text,
	changing_date timestamp,
	changed_from text,
	user_right text,
	group_right text
);
CREATE TABLE IF NOT EXISTS prg_documents (
	id bigserial PRIMARY KEY,
	sid bigint NOT NULL,
	field01 text,
	field02 text,
	field03 text,
	field04 text,
	field05 text,
	field06 text,
	intfield02 bigint,
	creating_date timestamp,
	created_from text,
	changing_date timestamp,
	changed_from text,
	user_right text,
	group_right text,
	timestampfield01 timestamp
);
CREATE TABLE IF NOT EXISTS prg_docufolders_mod (
	object_id bigint NOT NULL,
	entity text NOT NULL,
	is_group boolean NOT NULL,
	is_write boolean NOT NULL
);
CREATE TABLE IF NOT EXISTS prg_documents_mod (
	object_id bigint NOT NULL,
	entity text NOT NULL,
	is_group boolean NOT NULL,
	is_write boolean NOT NULL
);
