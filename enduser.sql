-- Sign-in database of DoLogin. Make it in the working folder: sqlite3 enduser.db < enduser.sql
CREATE TABLE accounts(username TEXT PRIMARY KEY, password TEXT);
CREATE TABLE ed_access_tokens(username TEXT, access_token TEXT);
-- guest may drive every device that reports the default token, SkyBlueEncrypt("guest_token")
INSERT INTO accounts VALUES('guest', 'guest');
INSERT INTO ed_access_tokens VALUES('guest', 'jyetvbxolgq');
