-- Progress rows, one per word with the same _id: selected for learning, not started.
PRAGMA user_version=1;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE table_words_progress_a1 (_id INTEGER PRIMARY KEY, is_learning INTEGER, repeat_calc INTEGER DEFAULT 0, first_repeat_date INTEGER DEFAULT 0, next_repeat_date INTEGER DEFAULT 0);
CREATE TABLE table_words_progress_a2 (_id INTEGER PRIMARY KEY, is_learning INTEGER, repeat_calc INTEGER DEFAULT 0, first_repeat_date INTEGER DEFAULT 0, next_repeat_date INTEGER DEFAULT 0);
CREATE TABLE table_words_progress_b1 (_id INTEGER PRIMARY KEY, is_learning INTEGER, repeat_calc INTEGER DEFAULT 0, first_repeat_date INTEGER DEFAULT 0, next_repeat_date INTEGER DEFAULT 0);
CREATE TABLE table_words_progress_b2 (_id INTEGER PRIMARY KEY, is_learning INTEGER, repeat_calc INTEGER DEFAULT 0, first_repeat_date INTEGER DEFAULT 0, next_repeat_date INTEGER DEFAULT 0);
CREATE TABLE table_words_progress_c1 (_id INTEGER PRIMARY KEY, is_learning INTEGER, repeat_calc INTEGER DEFAULT 0, first_repeat_date INTEGER DEFAULT 0, next_repeat_date INTEGER DEFAULT 0);
CREATE TABLE table_words_progress_c2 (_id INTEGER PRIMARY KEY, is_learning INTEGER, repeat_calc INTEGER DEFAULT 0, first_repeat_date INTEGER DEFAULT 0, next_repeat_date INTEGER DEFAULT 0);
INSERT INTO table_words_progress_a1 (_id, is_learning)
WITH RECURSIVE i(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM i WHERE n < 19) SELECT n, 1 FROM i;
INSERT INTO table_words_progress_a2 SELECT * FROM table_words_progress_a1 ORDER BY _id;
INSERT INTO table_words_progress_b1 SELECT * FROM table_words_progress_a1 ORDER BY _id;
INSERT INTO table_words_progress_b2 SELECT * FROM table_words_progress_a1 ORDER BY _id;
INSERT INTO table_words_progress_c1 SELECT * FROM table_words_progress_a1 ORDER BY _id;
INSERT INTO table_words_progress_c2 SELECT * FROM table_words_progress_a1 ORDER BY _id;
