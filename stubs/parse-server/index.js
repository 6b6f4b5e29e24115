// Local Parse Server: stands in for the app's hosted Parse backend. Data in a private
// PostgreSQL+PostGIS cluster, files on local disk, pushes printed by push-adapter.js.
const path = require('path');
const { ParseServer } = require('parse-server');
const FileSystemAdapter = require('@parse/fs-files-adapter');

const port = process.env.PARSE_PORT || 1337;

ParseServer.startApp({
  appId: 'talredex',
  clientKey: 'talredexClientKey',
  masterKey: process.env.PARSE_MASTER_KEY || 'talredexMasterKey',
  databaseURI: 'postgres://postgres@127.0.0.1:' + (process.env.PG_PORT || 54329) + '/talredex',
  serverURL: 'http://127.0.0.1:' + port + '/parse',
  mountPath: '/parse',
  port: port,
  host: '127.0.0.1',
  cloud: path.join(__dirname, 'cloud/main.js'),
  filesAdapter: new FileSystemAdapter(),
  push: { adapter: require('./push-adapter') },
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
});
