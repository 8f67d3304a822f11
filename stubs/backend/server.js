'use strict';
// Stand-in back end for the app, on this machine: the real Parse Server (on PostgreSQL) at /parse,
// and beside it the REST services the app calls at its fixed hosts, doing their work through Parse:
//   POST /api/v1/auth/login_email_or_username, POST /api/v1/auth/signup   (sign-in, sign-up)
//   POST /api/v1/teams/<companyId>/users/                                 (invite a member)
//   GET, POST /api/v1/Address/, PUT, DELETE /api/v1/Address/<id>          (the address service)
//   POST /maos/calculateSolution                                          (the route optimiser)
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const MailFileAdapter = require('./mail-file-adapter');
const schema = require('./schema');
const teams = require('./teams');
const { solve } = require('./tsp');

const HOST = '127.0.0.1';
const PORT = Number(process.env.PORT || 1337);
const APP_ID = 'intelligentrouting';
const CLIENT_KEY = 'intelligentrouting-client';
const MASTER_KEY = process.env.PARSE_MASTER_KEY || 'intelligentrouting-master';
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://parse:parsepw@127.0.0.1:5434/parse';
const SERVER_URL = `http://${HOST}:${PORT}/parse`;
const RUN_DIR = process.env.RUN_DIR || path.join(__dirname, '.run');
const M = teams.M;

async function parseRest(method, route, body) {
  const r = await fetch(`${SERVER_URL}${route}`, {
    method,
    headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Client-Key': CLIENT_KEY, 'X-Parse-Revocable-Session': '1', 'Content-Type': 'application/json' },
    body: JSON.stringify(body),
  });
  return { ok: r.ok, status: r.status, body: await r.json() };
}

async function userDetails(Parse, userId, sessionToken) {
  const user = await new Parse.Query(Parse.User).include('company').get(userId, M);
  const company = user.get('company');
  return {
    id: user.id, username: user.get('username'), email: user.get('email'), sessionToken,
    teamId: company ? company.id : null, teamName: company ? company.get('displayName') : null,
  };
}

// The caller of a REST service, from the Parse session token in X-VRPS-Token.
async function caller(Parse, req) {
  const token = req.get('X-VRPS-Token');
  if (!token) return null;
  const session = await new Parse.Query(Parse.Session).equalTo('sessionToken', token).include('user').first(M);
  return session ? session.get('user') : null;
}

const ADDRESS_FIELDS = ['displayName', 'fullText', 'itemCode', 'contactName', 'phone', 'remarks', 'latitude', 'longitude',
  'building', 'streetAddress', 'suburb', 'city', 'province', 'country', 'createdBy', 'postalCode'];

function addressJson(a) {
  const out = { id: a.id, updatedAt: a.updatedAt.toISOString() };
  for (const f of ADDRESS_FIELDS) if (a.get(f) !== undefined) out[f] = a.get(f);
  if (a.get('toDelete')) out.toDelete = true;
  return out;
}

function setAddressFields(a, body) {
  for (const f of ADDRESS_FIELDS) if (body[f] !== undefined) a.set(f, body[f]);
}

async function main() {
  const parseServer = new ParseServer({
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    masterKeyIps: ['127.0.0.1', '::1'],
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    databaseURI: DATABASE_URI,
    cloud: path.join(__dirname, 'cloud/main.js'),
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: APP_ID }),
    schema: { definitions: schema, keepUnknownIndexes: true },
    appName: 'Intelligent Routing',
    verifyUserEmails: true,
    preventLoginWithUnverifiedEmail: false,
    emailAdapter: new MailFileAdapter({ file: path.join(RUN_DIR, 'outbox.jsonl') }),
    logLevel: process.env.PARSE_LOG_LEVEL || 'warn',
    encodeParseObjectInCloudFunction: true,
    enableInsecureAuthAdapters: false,
    databaseOptions: { allowPublicExplain: false },
  });
  await parseServer.start();
  const Parse = global.Parse;

  const app = express();
  app.use('/parse', parseServer.app);
  const json = express.json();
  const fail = (res, status, description) => res.status(status).json({ description });

  app.post('/api/v1/auth/login_email_or_username', json, async (req, res) => {
    const { email_or_username: who, password } = req.body || {};
    if (typeof who !== 'string' || typeof password !== 'string' || !who.trim()) {
      return fail(res, 400, 'email_or_username and password are required');
    }
    let username = who.trim();
    if (username.includes('@')) {
      const byEmail = await new Parse.Query(Parse.User).equalTo('email', username).first(M);
      if (byEmail) username = byEmail.get('username');
    }
    const login = await parseRest('POST', '/login', { username, password });
    if (!login.ok) return fail(res, 401, login.body.error || 'Invalid username/password.');
    return res.json(await userDetails(Parse, login.body.objectId, login.body.sessionToken));
  });

  app.post('/api/v1/auth/signup', json, async (req, res) => {
    const { username, email, password } = req.body || {};
    if (!username || !email || !password) return fail(res, 400, 'username, email and password are required');
    const created = await parseRest('POST', '/users', { username, email, password });
    if (!created.ok) return fail(res, 400, created.body.error || 'sign-up failed');
    const user = await new Parse.Query(Parse.User).get(created.body.objectId, M);
    await teams.userRole(Parse, user);
    const invitation = await new Parse.Query('Invitation').equalTo('email', email).include('company').first(M);
    if (invitation) {
      await teams.joinCompany(Parse, user, invitation.get('company'), false);
      await invitation.destroy(M);
    }
    return res.json(await userDetails(Parse, user.id, created.body.sessionToken));
  });

  app.post('/api/v1/teams/:companyId/users/', json, async (req, res) => {
    const user = await caller(Parse, req);
    if (!user) return fail(res, 401, 'not signed in');
    const companyId = req.params.companyId;
    if (!(await teams.isAdmin(Parse, user, companyId))) return fail(res, 403, 'only an administrator may invite');
    const email = String((req.body || {}).email || '').trim();
    if (!email) return fail(res, 400, 'email is required');
    const company = await new Parse.Query('Company').get(companyId, M);
    const invitee = await new Parse.Query(Parse.User).equalTo('email', email).first(M);
    if (invitee) {
      await teams.joinCompany(Parse, invitee, company, false);
      return res.json({ email, status: 'joined' });
    }
    const invitation = new Parse.Object('Invitation', { email, company });
    await invitation.save(null, M);
    return res.json({ email, status: 'invited' });
  });

  const addresses = express.Router();
  addresses.use(json, async (req, res, next) => {
    const user = await caller(Parse, req);
    if (!user) return fail(res, 401, 'not signed in');
    await user.fetch(M);
    if (!user.get('company')) return fail(res, 403, 'the user is in no team');
    req.company = user.get('company');
    next();
  });
  addresses.get('/', async (req, res) => {
    const q = new Parse.Query('Address').equalTo('company', req.company).limit(10000);
    if (req.query.updatedAt__gt) q.greaterThan('updatedAt', new Date(req.query.updatedAt__gt));
    if (req.query.status !== 'all') q.notEqualTo('toDelete', true);
    res.json((await q.find(M)).map(addressJson));
  });
  addresses.post('/', async (req, res) => {
    const a = new Parse.Object('Address', { company: req.company, toDelete: (req.body || {}).toDelete === true });
    setAddressFields(a, req.body || {});
    await a.save(null, M);
    res.json({ id: a.id });
  });
  const ownAddress = (req) => new Parse.Query('Address').equalTo('company', req.company).get(req.params.id, M);
  addresses.put('/:id', async (req, res) => {
    const a = await ownAddress(req).catch(() => null);
    if (!a) return fail(res, 404, 'no such address');
    setAddressFields(a, req.body || {});
    await a.save(null, M);
    res.json({ id: a.id });
  });
  addresses.delete('/:id', async (req, res) => {
    const a = await ownAddress(req).catch(() => null);
    if (!a) return fail(res, 404, 'no such address');
    a.set('toDelete', true);
    await a.save(null, M);
    res.json({ id: a.id });
  });
  app.use('/api/v1/Address', addresses);

  app.post('/maos/calculateSolution', express.urlencoded({ extended: false }), (req, res) => {
    try {
      res.type('text/plain').send(solve(String((req.body || {}).problem || '')));
    } catch (e) {
      res.status(400).type('text/plain').send(String(e.message || e));
    }
  });

  app.get('/guide/', (req, res) => res.type('text/plain').send('Intelligent Routing operator guide\n'));

  app.use((err, req, res, next) => { console.error(err); fail(res, 500, String(err.message || err)); });
  app.listen(PORT, HOST, () => console.log(`back end listening on http://${HOST}:${PORT}`));
}

main().catch((e) => { console.error(e); process.exit(1); });
