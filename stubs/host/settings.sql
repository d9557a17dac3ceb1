-- Stand-in for the device's settings database,
-- /data/data/com.android.providers.settings/databases/settings.db:
-- its system and secure tables with a few rows each.
CREATE TABLE system (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT);
CREATE TABLE secure (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT);
INSERT INTO system (name, value) VALUES ('screen_brightness', '102');
INSERT INTO system (name, value) VALUES ('screen_off_timeout', '60000');
INSERT INTO system (name, value) VALUES ('volume_ring', '5');
INSERT INTO secure (name, value) VALUES ('bluetooth_on', '0');
INSERT INTO secure (name, value) VALUES ('location_providers_allowed', 'gps,network');
