-- Single row _id 0; order ids empty (nothing bought).
PRAGMA user_version=1;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE purchases (_id INTEGER PRIMARY KEY, purchase_a2 TEXT, purchase_b1 TEXT, purchase_b2 TEXT, purchase_c1 TEXT, purchase_c2 TEXT, purchase_my TEXT, purchase_premium TEXT, purchase_premium_promo TEXT);
INSERT INTO purchases VALUES (0, '', '', '', '', '', '', '', '');
