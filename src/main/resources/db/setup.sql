-- The databases and their users. BindingService and the SMS gateway's driver connect as the
-- empty user, which gets the SMS database alone.
CREATE DATABASE IF NOT EXISTS skyaccount DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS sms DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'sky'@'localhost' IDENTIFIED BY 'sky';
CREATE USER IF NOT EXISTS 'sky'@'127.0.0.1' IDENTIFIED BY 'sky';
CREATE USER IF NOT EXISTS ''@'localhost';
CREATE USER IF NOT EXISTS ''@'127.0.0.1';
GRANT ALL ON skyaccount.* TO 'sky'@'localhost';
GRANT ALL ON skyaccount.* TO 'sky'@'127.0.0.1';
GRANT ALL ON sms.* TO ''@'localhost';
GRANT ALL ON sms.* TO ''@'127.0.0.1';
