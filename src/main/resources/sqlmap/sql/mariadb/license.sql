-- Licences and their users (framework.license). Each licence row holds its values as stored,
-- plain or encrypted; IsOpt Y marks a per-service licence, N the domain's own. A user holds a
-- seat of a licence, ranked by SortSeq.
CREATE TABLE IF NOT EXISTS sys_license (
	LicSeq INT AUTO_INCREMENT PRIMARY KEY,
	DomainID VARCHAR(50) NOT NULL,
	IsOpt CHAR(1) NOT NULL DEFAULT 'N',
	LicUserCount VARCHAR(500),
	LicExUserCount VARCHAR(500),
	LicEx1Date VARCHAR(500),
	LicExpireDate VARCHAR(500),
	LicDomain VARCHAR(1000),
	ChargerEmail VARCHAR(200),
	LicModule VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS sys_license_user (
	UserCode VARCHAR(50) NOT NULL,
	DomainID VARCHAR(50) NOT NULL,
	LicSeq INT NOT NULL,
	SortSeq INT NOT NULL,
	PRIMARY KEY (UserCode, LicSeq)
);
