-- Uploads example/scores.csv to the Drive stand-in (java stubs/drive/DriveStandIn.java 8089)
set google_drive.storage.root_url 'http://127.0.0.1:8089/';
set google_drive.storage.token_server_url 'http://127.0.0.1:8089/token';

scores = LOAD 'example/scores.csv' USING PigStorage(',') AS (name:chararray, city:chararray, score:int);
rmf target/example-output
STORE scores INTO 'target/example-output' USING com.jalsabex.pig.GoogleDriveStorage('Example scores', 'YES_CONVERT', 'YES_OVERWRITE', 'example-client-id', 'example-client-secret', 'example-refresh-token');
