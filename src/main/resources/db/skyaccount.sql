-- The account database.
CREATE TABLE IF NOT EXISTS Login (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(64),
	password VARCHAR(128),
	createDate DATETIME,
	lastLogin DATETIME,
	state INT NOT NULL DEFAULT 0,
	unionId INT NOT NULL DEFAULT 0,
	ua VARCHAR(64),
	phone VARCHAR(20),
	answer VARCHAR(64),
	question VARCHAR(64),
	nameOther VARCHAR(128),
	passwordOther VARCHAR(128),
	KEY (name),
	KEY (nameOther),
	KEY (phone)
) DEFAULT CHARSET=utf8mb4;

-- roles an account has on each game server
CREATE TABLE IF NOT EXISTS LoginPlayer (
	loginId INT NOT NULL,
	serverId INT NOT NULL,
	count INT NOT NULL DEFAULT 0,
	PRIMARY KEY (loginId, serverId)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LoginLogs (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	userId INT,
	loginId INT,
	loginTime DATETIME,
	unionId INT,
	ip VARCHAR(64),
	ua VARCHAR(64)
) DEFAULT CHARSET=utf8mb4;

-- addresses AccountServlet refused
CREATE TABLE IF NOT EXISTS BreakIP (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ip VARCHAR(64),
	breakTime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4;
