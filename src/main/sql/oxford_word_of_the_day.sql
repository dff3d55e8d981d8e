-- One word per day, 2024-01-01 to 2035-12-31; levels cycle A1..C2, word ids 0..19.
PRAGMA user_version=1;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE table_word_of_the_day (_id INTEGER PRIMARY KEY, day INTEGER, word_line INTEGER, language_level TEXT);
-- day = 12:00 UTC of each date in epoch ms: readers match day within now +-12 h, so every instant of a UTC date matches its row.
INSERT INTO table_word_of_the_day (_id, day, word_line, language_level)
WITH RECURSIVE d(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM d WHERE date('2024-01-01', '+' || (n + 1) || ' days') <= '2035-12-31')
SELECT n, (CAST(strftime('%s', '2024-01-01') AS INTEGER) + n * 86400) * 1000 + 43200000, (n / 6) % 20, substr('A1A2B1B2C1C2', (n % 6) * 2 + 1, 2) FROM d;
