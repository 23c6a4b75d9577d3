// Stand-in for the script server NodeJsScriptService posts to: runs each script in Node's vm and answers with its result.
'use strict';

// POST /execute {organization, script, variables: {name: {type, value}}, typeDescriptors, token}
// answers {variableUpdates: {name: {type, value}}, log, result[, error]}. The script sees each variable's
// value as a global, console.log and the object `api` (async, calls the program's /script/ API with the
// token): api.user(id), api.userByEmail(address), api.file(id), api.email(id), api.group(id), api.case(id).
// A script using await runs as the body of an async function (its `return` gives the result).
const http = require('http');
const vm = require('vm');
const util = require('util');

const port = Number(process.argv[2] || process.env.SCRIPT_SERVER_PORT || 8090);
const apiUrl = (process.env.ZENRETOR_API_URL || 'http://localhost:8080/api/v1').replace(/\/$/, '');
const timeoutMs = Number(process.env.SCRIPT_TIMEOUT_MS || 10000);

function scriptApi(organization, token) {
  const get = async (path) => {
    const response = await fetch(`${apiUrl}/${encodeURIComponent(organization)}/script/${path}`,
      { headers: { Authorization: token } });
    const text = await response.text();
    if (!response.ok) {
      throw new Error(`GET script/${path}: ${response.status} ${text}`);
    }
    return text ? JSON.parse(text) : null;
  };
  const id = (value) => encodeURIComponent(String(value));
  return {
    user: (userId) => get(`users/${id(userId)}`),
    userByEmail: (address) => get(`users?emailAddress=${encodeURIComponent(address)}`),
    file: (fileId) => get(`files/${id(fileId)}`),
    email: (emailId) => get(`emails/${id(emailId)}`),
    group: (groupId) => get(`groups/${id(groupId)}`),
    case: (caseId) => get(`cases/${id(caseId)}`),
  };
}

function compile(source) {
  try {
    return new vm.Script(source, { filename: 'script.js' });
  } catch (e) {
    if (!(e instanceof SyntaxError) || !/await/.test(source)) {
      throw e;
    }
    return new vm.Script(`(async () => {\n${source}\n})()`, { filename: 'script.js', lineOffset: -1 });
  }
}

// A value's type when the request named none.
function typeOf(value) {
  const names = { string: 'text', number: 'number', boolean: 'boolean' };
  return names[typeof value] ? { type: names[typeof value] } : undefined;
}

async function execute(request) {
  const lines = [];
  const variables = request.variables || {};
  const context = {
    console: { log: (...args) => lines.push(util.format(...args)) },
    api: scriptApi(request.organization, request.token),
  };
  context.console.info = context.console.warn = context.console.error = context.console.log;
  const before = {};
  for (const [name, typed] of Object.entries(variables)) {
    context[name] = typed && typed.value !== undefined ? typed.value : null;
    before[name] = JSON.stringify(context[name]);
  }
  vm.createContext(context);
  const response = { variableUpdates: {}, log: '' };
  try {
    let result = compile(request.script || '').runInContext(context, { timeout: timeoutMs });
    if (result && typeof result.then === 'function') {
      let timer;
      const timeout = new Promise((resolve, reject) => {
        timer = setTimeout(() => reject(new Error(`Script timed out after ${timeoutMs} ms`)), timeoutMs);
      });
      result = await Promise.race([result, timeout]).finally(() => clearTimeout(timer));
    }
    response.result = result === undefined ? null : JSON.parse(JSON.stringify(result) ?? 'null');
  } catch (e) {
    response.error = e && e.stack ? String(e.stack).split('\n    at ')[0] : String(e);
  }
  for (const [name, typed] of Object.entries(variables)) {
    const value = context[name] === undefined ? null : context[name];
    if (JSON.stringify(value) !== before[name]) {
      const type = (typed && typed.type) || typeOf(value);
      response.variableUpdates[name] = { type, value: JSON.parse(JSON.stringify(value) ?? 'null') };
    }
  }
  response.log = lines.map((line) => line + '\n').join('');
  return response;
}

const server = http.createServer((req, res) => {
  const answer = (status, body) => {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(body));
  };
  if (req.method !== 'POST' || req.url.split('?')[0] !== '/execute') {
    return answer(404, { error: `No such path: ${req.method} ${req.url}` });
  }
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    let request;
    try {
      request = JSON.parse(Buffer.concat(chunks).toString('utf8'));
    } catch (e) {
      return answer(400, { error: `Invalid JSON: ${e.message}` });
    }
    execute(request).then((body) => answer(200, body), (e) => answer(500, { error: String(e) }));
  });
});

server.listen(port, () => console.log(`Script server stand-in on port ${server.address().port}, program API ${apiUrl}`));
