'use strict';
/*
 * Local stand-ins for the app's AWS services, started by stubs/start.
 * One node process, everything on 127.0.0.1:
 *   - 4567: dynalite, a real DynamoDB implementation (in memory; tables ACTIVE at once)
 *   - 4568: s3rver, a real S3 implementation (files in a temp folder, removed on exit)
 *   - 4569: a plain stand-in of our own for Cognito Identity (JSON 1.1: GetId, GetOpenIdToken)
 *           and STS (query protocol: AssumeRoleWithWebIdentity), answering the calls that the
 *           Android SDK's CognitoCachingCredentialsProvider makes in its "classic" flow.
 * Once all three listen, the tables of ../src/main/aws/tables.json are created and
 * ../src/main/aws/AboutMeConfig.json is put into the bucket; then "services ready" is printed.
 */

const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const os = require('os');
const path = require('path');
const querystring = require('querystring');
const { Readable } = require('stream');

const dynalite = require('dynalite');
const S3rver = require('s3rver');
const s3Account = require('s3rver/lib/models/account').DUMMY_ACCOUNT;

const HOST = '127.0.0.1';
const DYNAMO_PORT = 4567;
const S3_PORT = 4568;
const IDENTITY_PORT = 4569;
const BUCKET = 'aboutmeappbyrk';
const CONFIG_KEY = 'AboutMeApp/AboutMeConfig.json';
const AWS_DIR = path.join(__dirname, '..', 'src', 'main', 'aws');
const ACCOUNT_ID = '000000000000';

// ---------------------------------------------------------------- Cognito Identity + STS

const GUEST = 'guest';
const identities = new Map();   // identity id -> { logins: Set of login keys } ; GUEST-kind for guests
const loginToIdentity = new Map(); // "provider\ntoken" -> identity id
const openIdTokens = new Map();  // issued OpenID token -> identity id
let guestIdentity = null;

const randomId = (n, alphabet) => {
  const bytes = crypto.randomBytes(n);
  let s = '';
  for (let i = 0; i < n; i++) s += alphabet[bytes[i] % alphabet.length];
  return s;
};
const UPPER = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789';
const B64ISH = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';
const URLSAFE = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_';

function newIdentity(kind) {
  const id = 'us-east-1:' + crypto.randomUUID();
  identities.set(id, { kind });
  return id;
}

class CognitoError extends Error {
  constructor(type, message, status = 400) {
    super(message);
    this.type = type;
    this.status = status;
  }
}

// Returns the list of login keys of a request's Logins map; [] for a guest.
function loginKeys(logins) {
  if (logins === undefined || logins === null) return [];
  if (typeof logins !== 'object' || Array.isArray(logins)) {
    throw new CognitoError('InvalidParameterException', 'Logins must be a map.');
  }
  return Object.keys(logins).map(provider => {
    const token = logins[provider];
    if (typeof token !== 'string' || token === '') {
      throw new CognitoError('NotAuthorizedException', 'Invalid login token.');
    }
    return provider + '\n' + token;
  });
}

// The identity the given logins already belong to (undefined if none); refuses logins that
// belong to different identities.
function identityOfLogins(keys) {
  const owners = new Set(keys.map(k => loginToIdentity.get(k)).filter(Boolean));
  if (owners.size > 1) {
    throw new CognitoError('NotAuthorizedException', 'Logins belong to different identities.');
  }
  return [...owners][0];
}

function link(keys, identityId) {
  for (const k of keys) loginToIdentity.set(k, identityId);
}

function getId(body) {
  if (typeof body.IdentityPoolId !== 'string' || body.IdentityPoolId === '') {
    throw new CognitoError('InvalidParameterException', 'IdentityPoolId is required.');
  }
  const keys = loginKeys(body.Logins);
  if (keys.length === 0) {
    if (!guestIdentity) guestIdentity = newIdentity(GUEST);
    return { IdentityId: guestIdentity };
  }
  const identityId = identityOfLogins(keys) || newIdentity('authenticated');
  link(keys, identityId);
  return { IdentityId: identityId };
}

function getOpenIdToken(body) {
  const keys = loginKeys(body.Logins);
  const requested = body.IdentityId;
  if (typeof requested !== 'string' || !identities.has(requested)) {
    throw new CognitoError('ResourceNotFoundException', 'Identity \'' + requested + '\' not found.');
  }
  let identityId = requested;
  if (keys.length > 0) {
    const owner = identityOfLogins(keys);
    if (identities.get(requested).kind === GUEST) {
      // The shared guest identity is never linked to a login: signing in from it moves the
      // caller to the identity of its login (a new one for a new token), and the answer
      // carries that identity id, which the SDK then adopts.
      identityId = owner || newIdentity('authenticated');
    } else if (owner && owner !== requested) {
      throw new CognitoError('NotAuthorizedException', 'Logins don\'t match the identity.');
    }
    link(keys, identityId);
  }
  const token = randomId(64, URLSAFE);
  openIdTokens.set(token, identityId);
  return { IdentityId: identityId, Token: token };
}

function sendJson(res, status, obj, errorType) {
  const body = JSON.stringify(obj);
  const headers = {
    'Content-Type': 'application/x-amz-json-1.1',
    'Content-Length': Buffer.byteLength(body),
    'x-amzn-RequestId': crypto.randomUUID(),
  };
  if (errorType) headers['x-amzn-ErrorType'] = errorType;
  res.writeHead(status, headers);
  res.end(body);
}

function handleCognito(req, res, raw) {
  const operation = String(req.headers['x-amz-target']).split('.').pop();
  let body;
  try {
    body = raw.length ? JSON.parse(raw) : {};
    if (!body || typeof body !== 'object') throw new Error('not an object');
  } catch (e) {
    return sendJson(res, 400, { __type: 'SerializationException', message: 'Malformed JSON body.' },
      'SerializationException');
  }
  try {
    let result;
    if (operation === 'GetId') result = getId(body);
    else if (operation === 'GetOpenIdToken') result = getOpenIdToken(body);
    else throw new CognitoError('UnknownOperationException', 'Unsupported operation: ' + operation);
    sendJson(res, 200, result);
  } catch (e) {
    if (!(e instanceof CognitoError)) throw e;
    sendJson(res, e.status, { __type: e.type, message: e.message }, e.type);
  }
}

const xmlEscape = s => String(s).replace(/[<>&'"]/g, c =>
  ({ '<': '&lt;', '>': '&gt;', '&': '&amp;', "'": '&apos;', '"': '&quot;' })[c]);

function sendXml(res, status, xml) {
  res.writeHead(status, { 'Content-Type': 'text/xml', 'Content-Length': Buffer.byteLength(xml) });
  res.end(xml);
}

function stsError(res, status, code, message) {
  const requestId = crypto.randomUUID();
  sendXml(res, status,
    '<ErrorResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/">\n' +
    '  <Error>\n' +
    '    <Type>Sender</Type>\n' +
    '    <Code>' + xmlEscape(code) + '</Code>\n' +
    '    <Message>' + xmlEscape(message) + '</Message>\n' +
    '  </Error>\n' +
    '  <RequestId>' + requestId + '</RequestId>\n' +
    '</ErrorResponse>\n');
}

function handleSts(req, res, raw) {
  const query = querystring.parse(req.url.split('?')[1] || '');
  const params = Object.assign({}, query, querystring.parse(raw));
  if (params.Action !== 'AssumeRoleWithWebIdentity') {
    return stsError(res, 400, 'InvalidAction',
      'Could not find operation ' + (params.Action || '(none)') + ' for version 2011-06-15');
  }
  for (const name of ['RoleArn', 'RoleSessionName', 'WebIdentityToken']) {
    if (!params[name]) {
      return stsError(res, 400, 'MissingParameter', 'The request must contain the parameter ' + name);
    }
  }
  const identityId = openIdTokens.get(params.WebIdentityToken);
  if (!identityId) {
    return stsError(res, 400, 'InvalidIdentityToken',
      'The web identity token was not issued here or is malformed.');
  }
  let duration = 3600;
  if (params.DurationSeconds !== undefined) {
    duration = Number(params.DurationSeconds);
    if (!Number.isInteger(duration) || duration < 900 || duration > 43200) {
      return stsError(res, 400, 'ValidationError',
        'Value \'' + params.DurationSeconds + '\' at \'durationSeconds\' failed to satisfy constraint: ' +
        'Member must have value between 900 and 43200');
    }
  }

  const accessKeyId = 'ASIA' + randomId(16, UPPER);
  const secretAccessKey = randomId(40, B64ISH);
  const sessionToken = randomId(356, B64ISH);
  // s3rver only accepts access keys it knows: register each issued pair with its account.
  s3Account.createKeyPair(accessKeyId, secretAccessKey);

  const expiration = new Date(Date.now() + duration * 1000).toISOString().replace(/\.\d+Z$/, 'Z');
  const roleMatch = /^arn:aws:iam::(\d*):role\/(?:.*\/)?([^/]+)$/.exec(params.RoleArn);
  const roleAccount = roleMatch && roleMatch[1] ? roleMatch[1] : ACCOUNT_ID;
  const roleName = roleMatch ? roleMatch[2] : params.RoleArn;
  const assumedRoleId = 'AROA' + randomId(17, UPPER) + ':' + params.RoleSessionName;
  const assumedArn = 'arn:aws:sts::' + roleAccount + ':assumed-role/' + roleName + '/' +
    params.RoleSessionName;

  sendXml(res, 200,
    '<AssumeRoleWithWebIdentityResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/">\n' +
    '  <AssumeRoleWithWebIdentityResult>\n' +
    '    <SubjectFromWebIdentityToken>' + xmlEscape(identityId) + '</SubjectFromWebIdentityToken>\n' +
    '    <Audience>' + xmlEscape(params.RoleArn) + '</Audience>\n' +
    '    <AssumedRoleUser>\n' +
    '      <Arn>' + xmlEscape(assumedArn) + '</Arn>\n' +
    '      <AssumedRoleId>' + xmlEscape(assumedRoleId) + '</AssumedRoleId>\n' +
    '    </AssumedRoleUser>\n' +
    '    <Credentials>\n' +
    '      <SessionToken>' + sessionToken + '</SessionToken>\n' +
    '      <SecretAccessKey>' + secretAccessKey + '</SecretAccessKey>\n' +
    '      <Expiration>' + expiration + '</Expiration>\n' +
    '      <AccessKeyId>' + accessKeyId + '</AccessKeyId>\n' +
    '    </Credentials>\n' +
    '    <Provider>cognito-identity.amazonaws.com</Provider>\n' +
    '  </AssumeRoleWithWebIdentityResult>\n' +
    '  <ResponseMetadata>\n' +
    '    <RequestId>' + crypto.randomUUID() + '</RequestId>\n' +
    '  </ResponseMetadata>\n' +
    '</AssumeRoleWithWebIdentityResponse>\n');
}

const identityServer = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const raw = Buffer.concat(chunks).toString('utf8');
    try {
      if (req.method !== 'POST') {
        res.writeHead(405, { 'Content-Type': 'text/plain' });
        return res.end('only POST is answered here\n');
      }
      if (req.headers['x-amz-target']) return handleCognito(req, res, raw);
      return handleSts(req, res, raw);
    } catch (e) {
      console.error(e);
      if (!res.headersSent) {
        res.writeHead(500, { 'Content-Type': 'text/plain' });
        res.end('internal error\n');
      }
    }
  });
});

// ---------------------------------------------------------------- start-up

function listen(server, port) {
  return new Promise((resolve, reject) => {
    server.once('error', reject);
    server.listen(port, HOST, () => {
      server.removeListener('error', reject);
      resolve();
    });
  });
}

function request(options, body) {
  return new Promise((resolve, reject) => {
    const req = http.request(Object.assign({ host: HOST }, options), res => {
      const chunks = [];
      res.on('data', c => chunks.push(c));
      res.on('end', () => resolve({ status: res.statusCode, body: Buffer.concat(chunks).toString() }));
    });
    req.on('error', reject);
    req.end(body);
  });
}

// dynalite checks that the Authorization header and X-Amz-Date are well formed, not the signature.
function dynamo(operation, payload) {
  const amzDate = new Date().toISOString().replace(/[-:]/g, '').replace(/\.\d+/, '');
  const body = JSON.stringify(payload);
  return request({
    port: DYNAMO_PORT,
    method: 'POST',
    path: '/',
    headers: {
      'Content-Type': 'application/x-amz-json-1.0',
      'Content-Length': Buffer.byteLength(body),
      'X-Amz-Target': 'DynamoDB_20120810.' + operation,
      'X-Amz-Date': amzDate,
      Authorization: 'AWS4-HMAC-SHA256 Credential=local/' + amzDate.slice(0, 8) +
        '/us-east-1/dynamodb/aws4_request, SignedHeaders=host;x-amz-date;x-amz-target, ' +
        'Signature=' + '0'.repeat(64),
    },
  }, body);
}

async function createTables() {
  const tables = JSON.parse(fs.readFileSync(path.join(AWS_DIR, 'tables.json'), 'utf8'));
  const listed = await dynamo('ListTables', {});
  if (listed.status !== 200) throw new Error('ListTables failed: ' + listed.body);
  const existing = new Set(JSON.parse(listed.body).TableNames);
  for (const table of tables) {
    if (existing.has(table.TableName)) continue;
    const res = await dynamo('CreateTable', table);
    if (res.status !== 200 && !/ResourceInUseException/.test(res.body)) {
      throw new Error('CreateTable ' + table.TableName + ' failed: ' + res.body);
    }
  }
}

async function putConfig() {
  const body = fs.readFileSync(path.join(AWS_DIR, 'AboutMeConfig.json'));
  const res = await request({
    port: S3_PORT,
    method: 'PUT',
    path: '/' + BUCKET + '/' + CONFIG_KEY,
    headers: { 'Content-Type': 'application/json', 'Content-Length': body.length },
  }, body);
  if (res.status !== 200) throw new Error('putting ' + CONFIG_KEY + ' failed: ' + res.body);
}

function readAll(stream) {
  return new Promise((resolve, reject) => {
    const parts = [];
    stream.on('data', part => parts.push(part));
    stream.on('end', () => resolve(Buffer.concat(parts)));
    stream.on('error', reject);
  });
}

// aws-chunked: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n" ..., ending with a size of 0.
function decodeChunked(raw) {
  const parts = [];
  for (let i = 0; i < raw.length;) {
    const eol = raw.indexOf('\r\n', i);
    const size = parseInt(raw.toString('latin1', i, eol).split(';')[0], 16);
    if (!size) break;
    parts.push(raw.subarray(eol + 2, eol + 2 + size));
    i = eol + 2 + size + 2;
  }
  return Buffer.concat(parts);
}

const s3Dir = fs.mkdtempSync(path.join(os.tmpdir(), 'local-s3-'));

async function main() {
  const dynamoServer = dynalite({ createTableMs: 0, deleteTableMs: 0, updateTableMs: 0 });
  const s3 = new S3rver({
    address: HOST,
    port: S3_PORT,
    silent: true,
    directory: s3Dir,
    resetOnClose: true,
    // s3rver 3.7.1 leaves the Date header out of the V2 string to sign, so every V2 request signed
    // with a Date header (as the SDK's S3Signer does) would fail with SignatureDoesNotMatch. With
    // this, the access key must still be one s3rver knows (issued by the STS stand-in); the
    // signature itself is not checked, as s3rver never checks V4 signatures either.
    allowMismatchedSignatures: true,
    configureBuckets: [{ name: BUCKET }],
  });

  let stopping = false;
  const stop = () => {
    if (stopping) return;
    stopping = true;
    const done = () => {
      fs.rmSync(s3Dir, { recursive: true, force: true });
      process.exit(0);
    };
    setTimeout(done, 2000).unref();
    if (s3.httpServer) s3.close(done); else done();
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);

  // The SDK uploads with V4 as aws-chunked bodies (STREAMING-AWS4-HMAC-SHA256-PAYLOAD), which
  // s3rver 3.7.1 would store as they come: hand it the object's bytes instead.
  s3.middleware.unshift(async (ctx, next) => {
    if (ctx.get('x-amz-content-sha256') === 'STREAMING-AWS4-HMAC-SHA256-PAYLOAD') {
      const body = decodeChunked(await readAll(ctx.req));
      const headers = { ...ctx.req.headers, 'content-length': String(body.length),
        'x-amz-content-sha256': 'UNSIGNED-PAYLOAD' };
      delete headers['content-encoding'];
      const { method, url, socket, httpVersion } = ctx.req;
      const req = Object.assign(Readable.from([body], { objectMode: false }),
        { headers, method, url, socket, httpVersion });
      ctx.req = ctx.request.req = req;
    }
    return next();
  });

  await listen(dynamoServer, DYNAMO_PORT);
  await s3.run();
  await listen(identityServer, IDENTITY_PORT);

  await createTables();
  await putConfig();
  console.log('services ready');
}

main().catch(err => {
  console.error(err && err.stack ? err.stack : err);
  fs.rmSync(s3Dir, { recursive: true, force: true });
  process.exit(1);
});
