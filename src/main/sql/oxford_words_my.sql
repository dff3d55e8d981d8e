-- User-added words; empty at first start (MyVocsActivity inserts).
PRAGMA user_version=1;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE table_words_my (_id INTEGER PRIMARY KEY, language_level TEXT, part_of_speech TEXT NOT NULL, word TEXT NOT NULL, audio TEXT, meaning TEXT, example_1 TEXT, example_2 TEXT, example_3 TEXT, example_4 TEXT, example_5 TEXT, example_6 TEXT, example_7 TEXT, example_8 TEXT, example_9 TEXT);
