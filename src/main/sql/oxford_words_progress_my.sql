-- Progress of user-added words; empty at first start (MyVocsActivity inserts).
PRAGMA user_version=1;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE table_words_progress_my (_id INTEGER PRIMARY KEY, is_learning INTEGER, repeat_calc INTEGER DEFAULT 0, first_repeat_date INTEGER DEFAULT 0, next_repeat_date INTEGER DEFAULT 0);
