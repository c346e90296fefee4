#!/usr/bin/env node
/*
 * STAND-IN for the routstrd daemon and CLI, written for this project's tests; NOT the real product.
 * No network, no real mint or providers: a file ledger under $ROUTSTRD_HOME or $HOME/.routstrd.
 *   daemon: bun|node daemon.js --port 8008 --host 127.0.0.1
 *   CLI:    daemon.js onboard [--skip-integration] | stop [--port N] | wallet doctor
 * Stand-in mint: token = "cashuA" + base64url(JSON {token:[{mint,proofs}],unit}); proof C =
 * HMAC(key, secret + ":" + amount), key = HMAC(<state>/mint/secret, "keyset:" + mint) (mint-token.js
 * shares the file); each proof secret redeems once. pay-invoice.js pays an issued invoice (or the
 * NPC address) by dropping <state>/mint/paid/*.json, which the daemon settles on its next request.
 * Uses dynamic import() only, so it loads as CommonJS or ESM, under bun or node.
 */
'use strict';
let fs, path, crypto, http, os, STATE; // node modules, loaded by import() at the bottom
const DEFAULT_MINT = 'https://mint.standin.invalid', NPC = 'npubx.cash', TOPUP_MIN = 64, NPC_FEE = 100;
const B32 = 'qpzry9x8gf2tvdw0s3jn54khce6mua7l';
const WORDS = ( // 128 words: 7 bits each
  'acid actor agent album amber ankle apron armor aspen attic autumn bacon bagel bamboo banjo basil beach ' +
  'beard bench bird blanket board boot bottle brick broom bucket cabin camel candle canyon carpet castle ' +
  'cedar chair cherry cider citrus clock clover cobalt comet coral cougar crater crystal curtain dancer ' +
  'desert dolphin dragon eagle echo ember falcon fence ferry field flame forest fox garden geyser glacier ' +
  'goose gravel hammer harvest helmet hollow horizon island jacket jelly kayak kitten ladder lantern lilac ' +
  'lizard magnet maple meadow meteor mitten moose muffin nectar nickel oasis olive orbit otter paddle ' +
  'panda parrot pebble piano pillow planet pocket poppy prairie quail rabbit raven ribbon robin saddle ' +
  'sand scarf silver sled spider squid stone summit table temple tiger toast torch tunnel valley violin ' +
  'walnut willow winter').split(' ');
const PROVIDERS = [
  { name: 'Enclave node (stand-in)', baseUrl: 'https://enclave.provider.standin.invalid/', attested: true },
  { name: 'Open node (stand-in)', baseUrl: 'https://open.provider.standin.invalid/', attested: false },
];
// p = provider index; inP/outP = sats per 1000 prompt/completion tokens
const MODELS = [
  { id: 'tinfoil-deepseek-r1-70b', name: 'DeepSeek R1 70B (attested)', p: 0, reasoning: true, ctx: 65536, inP: 2, outP: 8 },
  { id: 'tinfoil-llama3-3-70b', name: 'Llama 3.3 70B (attested)', p: 0, reasoning: false, ctx: 65536, inP: 1, outP: 4 },
  { id: 'qwen3-coder-30b', name: 'Qwen3 Coder 30B', p: 1, reasoning: false, ctx: 131072, inP: 1, outP: 2 },
  { id: 'mistral-small-3-1-24b', name: 'Mistral Small 3.1 24B', p: 1, reasoning: false, ctx: 32768, inP: 1, outP: 1 },
];

const P = (...a) => path.join(STATE, ...a);
const sha = (s) => crypto.createHash('sha256').update(s).digest('hex');
const hmac = (k, s) => crypto.createHmac('sha256', k).update(s).digest('hex');
const rid = (n = 8) => crypto.randomBytes(n).toString('hex');
const now = () => Date.now();
const say = (...a) => console.log(new Date().toISOString(), ...a);
function readJson(f, d) { try { return JSON.parse(fs.readFileSync(f, 'utf8')); } catch (e) { return d; } }
function writeJson(f, o, mode) {
  fs.mkdirSync(path.dirname(f), { recursive: true });
  fs.writeFileSync(f + '.tmp', JSON.stringify(o, null, 2) + '\n', { mode: mode || 0o644 });
  fs.renameSync(f + '.tmp', f);
}
function err(status, msg) { throw { status, body: typeof msg === 'string' ? { error: msg } : msg }; }
const ok = (output) => [200, { output }];
const normMint = (u) => String(u || '').trim().replace(/\/+$/, '');
function needMint(u) { const m = normMint(u); if (!/^https?:\/\/[^\s/]+/.test(m)) err(400, 'invalid mint url: ' + (u || '(empty)')); return m; }
function sats(v) {
  const n = typeof v === 'string' && v.trim() ? Number(v) : v;
  if (!Number.isInteger(n) || n <= 0 || n > 1e9) err(400, 'amount must be a positive whole number of sats');
  return n;
}

// ---- stand-in mint ---------------------------------------------------------------------------
function mintSecret() {
  const f = P('mint', 'secret');
  fs.mkdirSync(path.dirname(f), { recursive: true });
  try { fs.writeFileSync(f, rid(32) + '\n', { flag: 'wx', mode: 0o600 }); } catch (e) { /* exists */ }
  return fs.readFileSync(f, 'utf8').trim();
}
function keyset(mint) { const key = hmac(mintSecret(), 'keyset:' + normMint(mint)); return { key, id: '00' + sha(key).slice(0, 14) }; }
function makeToken(mint, amount) {
  const ks = keyset(mint), proofs = [];
  for (let v = 1, a = amount; a > 0; v *= 2, a = Math.floor(a / 2)) {
    if (a % 2) { const secret = rid(32); proofs.push({ id: ks.id, amount: v, secret, C: hmac(ks.key, secret + ':' + v) }); }
  }
  const doc = { token: [{ mint, proofs }], unit: 'sat' };
  return { token: 'cashuA' + Buffer.from(JSON.stringify(doc)).toString('base64url'), secrets: proofs.map((p) => sha(p.secret)) };
}
function decodeToken(str) {
  const t = String(str || '').trim().replace(/^cashu:/, '');
  if (t.startsWith('cashuB')) err(400, 'cashuB tokens are not supported here; send a cashuA token');
  const m = /^cashuA([A-Za-z0-9_-]+)={0,2}$/.exec(t);
  if (!m) err(400, 'not a Cashu token');
  let doc; try { doc = JSON.parse(Buffer.from(m[1], 'base64url').toString('utf8')); } catch (e) { err(400, 'malformed Cashu token'); }
  const e = doc && Array.isArray(doc.token) && doc.token.length === 1 ? doc.token[0] : err(400, 'token must hold one mint entry');
  const mint = needMint(e.mint), ks = keyset(mint), proofs = Array.isArray(e.proofs) ? e.proofs : [];
  if (!proofs.length) err(400, 'token holds no proofs');
  let amount = 0; const secrets = [];
  for (const p of proofs) {
    if (!p || p.id !== ks.id || !Number.isInteger(p.amount) || p.amount <= 0 || typeof p.secret !== 'string'
      || p.C !== hmac(ks.key, p.secret + ':' + p.amount)) err(400, 'token verification failed: proof not signed by ' + mint);
    amount += p.amount; secrets.push(sha(p.secret));
  }
  if (new Set(secrets).size !== secrets.length) err(400, 'token holds duplicate proofs');
  return { mint, amount, secrets };
}
function bolt11Sats(inv) { // null: not an invoice, 0: amountless
  const m = /^ln(?:bc|tb|bcrt)(\d*)([munp]?)1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]+$/.exec(inv);
  return !m ? null : !m[1] ? 0 : Math.floor(Number(m[1]) * { '': 1e8, m: 1e5, u: 100, n: 0.1, p: 1e-4 }[m[2]]);
}

// ---- wallet ledger (wallet/ledger.json) ------------------------------------------------------
function walletCfg() { const c = readJson(P('wallet', 'config.json'), null); return c && typeof c.mnemonic === 'string' ? c : null; }
const walletIdOf = (mnemonic) => sha('wallet:' + mnemonic.trim()).slice(0, 16);
function npubOf(mnemonic) { const h = Buffer.from(sha('npub:' + mnemonic) + sha('npub2:' + mnemonic), 'hex'); return 'npub1' + [...h.subarray(0, 58)].map((x) => B32[x & 31]).join(''); }
function loadWallet() {
  const cfg = walletCfg();
  if (!cfg) err(409, 'wallet not initialised: run `routstrd onboard`');
  const mint = normMint(cfg.mintUrl || DEFAULT_MINT);
  const L = readJson(P('wallet', 'ledger.json'), null) || { walletId: walletIdOf(cfg.mnemonic), mints: [mint], defaultMint: mint,
    balances: {}, escrow: {}, history: [], spent: {}, quotes: {}, sends: {}, melts: {}, npc: { username: null, payments: [] } };
  if (L.walletId !== walletIdOf(cfg.mnemonic)) err(409, 'wallet conflict: the ledger belongs to another recovery phrase; run `routstrd wallet doctor`');
  if (settleMarkers(L, cfg)) saveLedger(L); // kept even if the caller's operation then fails
  return { L, cfg };
}
const saveLedger = (L) => writeJson(P('wallet', 'ledger.json'), L, 0o600);
function withWallet(fn) { const { L, cfg } = loadWallet(); const r = fn(L, cfg); saveLedger(L); return r; }
const walletTotal = (L) => Object.values(L.balances).reduce((a, b) => a + b, 0);
function addMint(L, mint) { if (!L.mints.includes(mint)) L.mints.push(mint); }
function credit(L, mint, n) { addMint(L, mint); L.balances[mint] = (L.balances[mint] || 0) + n; }
function hist(L, type, amount, state, extra) { L.history.unshift(Object.assign({ id: 'tx_' + rid(6), type, amount, state, createdAt: now() }, extra)); }
function debitWallet(L, n) { // default mint first, then the fullest; returns the first mint used
  const order = Object.keys(L.balances).sort((a, b) => (b === L.defaultMint) - (a === L.defaultMint) || L.balances[b] - L.balances[a]);
  for (let i = 0, left = n; left > 0; i++) { const t = Math.min(left, L.balances[order[i]]); L.balances[order[i]] -= t; left -= t; }
  return order[0];
}
const npcAddress = (L, cfg) => (L.npc.username || npubOf(cfg.mnemonic)) + '@' + NPC;
function payQuote(L, q) {
  q.state = 'finalized'; q.paidAt = now(); credit(L, q.mintUrl, q.amount);
  const h = L.history.find((e) => e.operationId === q.operationId); if (h) h.state = 'PAID';
}
function settleMarkers(L, cfg) { // payments from the stand-in payer: {invoice} or {address, amount}
  let names; try { names = fs.readdirSync(P('mint', 'paid')).filter((n) => n.endsWith('.json')).sort(); } catch (e) { return 0; }
  for (const n of names) {
    const m = readJson(P('mint', 'paid', n), null) || {}, inv = String(m.invoice || '').toLowerCase(), addr = String(m.address || '').toLowerCase();
    try { fs.unlinkSync(P('mint', 'paid', n)); } catch (e) { /* gone */ }
    const q = inv && Object.values(L.quotes).find((x) => x.invoice === inv);
    if (q && q.state === 'pending') { payQuote(L, q); say('[stand-in mint] invoice paid: ' + q.amount + ' sats, ' + q.operationId); }
    else if (!inv && Number.isInteger(m.amount) && m.amount > 0 && (addr === npcAddress(L, cfg) || addr === npubOf(cfg.mnemonic) + '@' + NPC)) {
      L.npc.payments.push({ id: 'npc_' + rid(6), amount: m.amount, createdAt: now(), claimed: false });
      say('[stand-in mint] ' + m.amount + ' sats sent to ' + addr);
    } else say('[stand-in mint] payment refused: ' + (inv ? 'unknown or settled invoice' : 'unknown address ' + addr));
  }
  return names.length;
}

// ---- models, providers, attestation ----------------------------------------------------------
function forcedProvider() { const c = readJson(P('config.json'), null); return c && typeof c.provider === 'string' && c.provider ? c.provider : null; }
function modelsServed() { const f = forcedProvider(); return MODELS.filter((m) => !f || PROVIDERS[m.p].baseUrl === f.replace(/\/*$/, '/')); }
const modelJson = (m) => ({ id: m.id, object: 'model', created: 1735689600, owned_by: PROVIDERS[m.p].name, name: m.name,
  context_length: m.ctx, max_output_tokens: 16384, reasoning: m.reasoning, attested: m.id.startsWith('tinfoil-'),
  pricing: { prompt_sats_per_1k: m.inP, completion_sats_per_1k: m.outP } });
function logLine(o) { fs.mkdirSync(P('logs'), { recursive: true }); fs.appendFileSync(P('logs', new Date().toISOString().slice(0, 10) + '.log'), JSON.stringify(o) + '\n'); }
function attest(model) {
  logLine({ time: now(), msg: 'attesting', model });
  const enclave = model.slice(8) + '.enclave.standin.invalid', codeFingerprint = sha('stand-in enclave image v1:' + model), time = now();
  logLine({ time, msg: 'attested', model, enclave, codeFingerprint });
  const doc = { status: 'attested', verified: true, model, enclave, codeFingerprint, provider: PROVIDERS[0].baseUrl, time, checkedAt: time };
  writeJson(P('attestation.json'), doc);
  return doc;
}

// ---- chat completion: a reply computed from the last user (or tool) message ------------------
const textOf = (c) => typeof c === 'string' ? c : Array.isArray(c) ? c.map((p) => typeof p === 'string' ? p : (p && p.text) || '').join(' ') : '';
const tok = (s) => Math.ceil(s.length / 4);
function evalExpr(src) { // + - * / % ^ and parentheses, usual precedence
  const s = src.replace(/\s+/g, ''); let i = 0;
  const bad = () => { throw new Error('syntax'); };
  const num = () => { const m = /^(\d+\.?\d*|\.\d+)/.exec(s.slice(i)) || bad(); i += m[0].length; return parseFloat(m[0]); };
  const prim = () => { if (s[i] !== '(') return num(); i++; const v = expr(); if (s[i++] !== ')') bad(); return v; };
  const pow = () => { const b = prim(); return s[i] === '^' ? (i++, Math.pow(b, unary())) : b; };
  const unary = () => s[i] === '-' ? (i++, -unary()) : s[i] === '+' ? (i++, unary()) : pow();
  const ops = (next, set, f) => () => { let v = next(); while (set.includes(s[i])) { const c = s[i++]; v = f(c, v, next()); } return v; };
  const term = ops(unary, '*/%', (c, a, b) => c === '*' ? a * b : c === '/' ? a / b : a % b);
  const expr = ops(term, '+-', (c, a, b) => c === '+' ? a + b : a - b);
  const v = expr(); if (i !== s.length) bad(); return v;
}
function findArith(text) { // the longest run of digits and operators that parses
  const t = text.toLowerCase().replace(/(\d)\s*[x×]\s*(?=[\d(])/g, '$1*').replace(/÷/g, '/');
  const runs = (t.match(/[-+*/%^().\d\s]+/g) || []).map((r) => r.trim().replace(/[.\s]+$/, ''))
    .filter((r) => /[\d)]\s*[-+*/%^]\s*[-+(.\d]/.test(r)).sort((a, b) => b.length - a.length);
  for (let r of runs) for (let k = 0; k < 4; k++) { try { return { expr: r, value: evalExpr(r) }; } catch (e) { r = r.replace(/^\(|\)$/g, ''); } }
  return null;
}
const STOP = new Set('the and for you are was but not that this with have from your what about would could there their which please'.split(' '));
function compose(messages, m) {
  const turns = messages.filter((x) => x && x.role === 'user').length;
  const lastMsg = [...messages].reverse().find((x) => x && (x.role === 'user' || x.role === 'tool')) || {};
  const last = textOf(lastMsg.content).trim(), words = last.match(/\S+/g) || [], a = last && findArith(last);
  let content, reasoning;
  if (a) {
    const v = Number.isFinite(a.value) ? String(Number(a.value.toPrecision(12))) : 'undefined (division by zero)';
    content = a.expr + ' = ' + v;
    reasoning = 'The message holds the arithmetic ' + a.expr + '; with the usual precedence it evaluates to ' + v + '.';
  } else {
    const freq = new Map();
    for (const w of last.toLowerCase().match(/[a-z\u00c0-\u024f]{3,}/g) || []) if (!STOP.has(w)) freq.set(w, (freq.get(w) || 0) + 1);
    let kw = ''; for (const [w, c] of freq) if (!kw || c > freq.get(kw) || (c === freq.get(kw) && w.length > kw.length)) kw = w;
    content = (lastMsg.role === 'tool' ? 'Tool result received. ' : '') + 'You wrote ' + words.length + ' word(s), ' + last.length + ' characters' +
      (kw ? '; the main word is "' + kw + '"' : '') + '. In short: "' + words.slice(0, 16).join(' ') + (words.length > 16 ? ' …' : '') + '"' +
      (turns > 1 ? ' (turn ' + turns + ')' : '');
    reasoning = 'The message has ' + words.length + ' words and no arithmetic, so I summarise it' + (kw ? ' around "' + kw + '"' : '') + '.';
  }
  return { content, reasoning: m.reasoning ? reasoning : '' };
}
function charge(L, prov, cost) { // escrow per provider API key, topped up from the wallet when short
  const k = L.escrow[prov.baseUrl] = L.escrow[prov.baseUrl] ||
    { id: 'sk-' + sha(L.walletId + prov.baseUrl).slice(0, 16), name: prov.name, baseUrl: prov.baseUrl, balance: 0, spent: 0, requests: 0 };
  const have = k.balance + walletTotal(L);
  if (have < cost) {
    err(402, { error: { message: 'Insufficient balance: the request costs ' + cost + ' sats, wallet plus API-key escrow hold ' + have + ' sats',
      type: 'insufficient_balance', code: 'insufficient_balance', required: cost, available: have } });
  }
  if (k.balance < cost) {
    const move = Math.min(walletTotal(L), Math.max(cost - k.balance, TOPUP_MIN));
    hist(L, 'escrow', move, 'FINALIZED', { mintUrl: debitWallet(L, move), memo: 'API key top-up for ' + prov.baseUrl });
    k.balance += move;
  }
  k.balance -= cost; k.spent += cost; k.requests++;
}
const noModel = (msg) => err(404, { error: { message: msg, type: 'model_not_found' } });
async function chat(b, q, res) {
  const model = String(b.model || ''), messages = Array.isArray(b.messages) ? b.messages : err(400, 'messages must be an array');
  const m = MODELS.find((x) => x.id === model) || noModel('No providers offer model ' + JSON.stringify(model));
  if (!modelsServed().includes(m)) noModel('Provider ' + forcedProvider() + ' does not offer model ' + model);
  let { content, reasoning } = compose(messages, m), finish = 'stop';
  const maxT = [b.max_tokens, b.max_completion_tokens, 1e9].find(Number.isInteger);
  if (tok(reasoning) >= maxT) [reasoning, content, finish] = [reasoning.slice(0, maxT * 4), '', 'length'];
  else if (tok(reasoning) + tok(content) > maxT) [content, finish] = [content.slice(0, (maxT - tok(reasoning)) * 4), 'length'];
  const pt = tok(messages.map((x) => textOf(x && x.content)).join('\n')) + 3 * messages.length, ct = tok(content) + tok(reasoning);
  const cost = Math.max(1, Math.ceil((pt * m.inP + ct * m.outP) / 1000));
  const usage = { prompt_tokens: pt, completion_tokens: ct, total_tokens: pt + ct, completion_tokens_details: { reasoning_tokens: tok(reasoning) }, cost_sats: cost };
  withWallet((L) => charge(L, PROVIDERS[m.p], cost));
  if (m.p === 0) attest(model);
  say('chat', model, 'tokens', pt + '+' + ct, 'cost', cost, 'sats');
  const base = { id: 'chatcmpl-' + rid(12), created: Math.floor(now() / 1000), model, provider: PROVIDERS[m.p].baseUrl };
  if (!b.stream) {
    const message = Object.assign({ role: 'assistant', content }, reasoning ? { reasoning_content: reasoning } : {});
    return [200, Object.assign({ object: 'chat.completion' }, base, { choices: [{ index: 0, message, finish_reason: finish }], usage })];
  }
  res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache' });
  const chunk = (delta, fin, extra) => 'data: ' + JSON.stringify(Object.assign({ object: 'chat.completion.chunk' }, base,
    { choices: [{ index: 0, delta, finish_reason: fin || null }] }, extra)) + '\n\n';
  const pieces = (s, key) => (s.match(/(\S+\s*){1,3}/g) || []).map((p) => chunk({ [key]: p }));
  const out = [chunk({ role: 'assistant', content: '' }), ...pieces(reasoning, 'reasoning_content'), ...pieces(content, 'content'),
    chunk({}, finish, { usage }), 'data: [DONE]\n\n'];
  for (const p of out) { if (res.destroyed) break; res.write(p); await new Promise((r) => setTimeout(r, 8)); }
  res.end();
}

// ---- HTTP routes (wallet errors are {"error": "<text>"}; chat errors are OpenAI-style) -------
function walletStatus() {
  let L = null, problem;
  try { L = loadWallet().L; saveLedger(L); } catch (e) { if (!e.body) throw e; problem = e.body.error; }
  return ok(L ? { state: 'UNLOCKED', ready: true, activeMint: L.defaultMint, walletId: L.walletId, recovery: { state: 'UNLOCKED', phase: 'done' } }
    : { state: 'LOCKED', ready: false, activeMint: '', error: problem, recovery: { state: 'LOCKED', phase: problem } });
}
const mintOf = (L, b) => (b.mintUrl ? needMint(b.mintUrl) : L.defaultMint);
const setHist = (L, opId, state) => L.history.filter((e) => e.operationId === opId).forEach((e) => { e.state = state; });
const W = (fn) => (b, q) => withWallet((L, cfg) => ok(fn(L, b, q, cfg)));
const ROUTES = {
  'GET /health': () => [200, { status: 'ok', service: 'routstrd (stand-in)', uptimeS: Math.round(process.uptime()) }],
  'GET /balance': W((L) => ({ balances: L.balances, activeMint: L.defaultMint, total: walletTotal(L), unit: 'sat' })),
  'GET /v1/models': () => [200, { object: 'list', data: modelsServed().map(modelJson) }],
  'POST /v1/chat/completions': chat,
  'GET /providers': () => {
    return ok({ forced: forcedProvider(), providers: PROVIDERS.map((p, i) => Object.assign({ online: true, models: MODELS.filter((m) => m.p === i).map((m) => m.id) }, p)) });
  },
  'GET /attestation': () => [200, readJson(P('attestation.json'), null) || { status: 'none', verified: false, model: null, time: 0, checkedAt: 0 }],
  'GET /keys/balance': W((L) => ({ keys: [{ id: 'wallet', name: 'wallet', balance: walletTotal(L) }, ...Object.values(L.escrow)] })),
  'POST /refund': W((L, b) => {
    const mint = mintOf(L, b), results = []; let total = 0;
    for (const k of Object.values(L.escrow).filter((x) => x.balance > 0)) {
      credit(L, mint, k.balance); total += k.balance;
      hist(L, 'refund', k.balance, 'FINALIZED', { mintUrl: mint, memo: 'API key refund from ' + k.baseUrl });
      results.push({ baseUrl: k.baseUrl, success: true, amount: k.balance, error: null }); k.balance = 0;
    }
    return { message: total ? 'Refunded ' + total + ' sats from ' + results.length + ' API key(s) to ' + mint : 'No API key balance to refund',
      amount: total, pendingTokens: 0, apiKeys: results.length, results };
  }),
  // The stand-in pays providers from API-key escrow only, so no xcashu change tokens ever exist.
  'POST /refund/xcashu': W((L, b) => ({ message: 'No pending xcashu tokens for ' + mintOf(L, b), amount: 0, pendingTokens: 0, apiKeys: 0, results: [] })),
  'GET /wallet/status': walletStatus,
  'GET /wallet/mints': W((L) => ({ mints: L.mints, defaultMint: L.defaultMint, activeMint: L.defaultMint })),
  'POST /wallet/mints': W((L, b) => {
    const m = needMint(b.url), had = L.mints.includes(m); addMint(L, m);
    return { message: (had ? 'Mint already configured: ' : 'Added mint ') + m, mints: L.mints, defaultMint: L.defaultMint };
  }),
  'POST /wallet/mints/default': W((L, b) => { const m = needMint(b.url); addMint(L, m); L.defaultMint = m; return { message: 'Default mint set to ' + m, defaultMint: m, mints: L.mints }; }),
  'POST /wallet/mints/info': (b) => {
    const m = needMint(b.url);
    return ok({ url: m, info: { name: 'Stand-in mint ' + m.replace(/^https?:\/\//, ''), pubkey: '02' + sha('mint-pubkey:' + m),
      version: 'standin-mint/1.0', keysets: [{ id: keyset(m).id, unit: 'sat', active: true }] } });
  },
  'GET /wallet/history': W((L, b, q) => {
    const off = Math.max(0, parseInt(q.get('offset'), 10) || 0), lim = Math.min(500, Math.max(1, parseInt(q.get('limit'), 10) || 20));
    return { transactions: L.history.slice(off, off + lim), total: L.history.length, offset: off, limit: lim };
  }),
  'POST /wallet/receive/bolt11': W((L, b) => {
    const amount = sats(b.amount), mint = mintOf(L, b), operationId = 'mq_' + rid(10);
    const invoice = 'lnbc' + amount * 10 + 'n1p' + [...crypto.randomBytes(104)].map((x) => B32[x & 31]).join('');
    addMint(L, mint);
    L.quotes[operationId] = { operationId, invoice, amount, mintUrl: mint, state: 'pending', error: null, createdAt: now() };
    hist(L, 'mint', amount, 'UNPAID', { mintUrl: mint, operationId });
    return { invoice, amount, operationId, mintUrl: mint, state: 'pending' };
  }),
  'POST /wallet/receive/cashu': W((L, b) => {
    const t = decodeToken(b.token);
    if (t.secrets.some((s) => L.spent[s])) err(400, 'Token already spent: it was redeemed before');
    for (const s of t.secrets) L.spent[s] = now();
    credit(L, t.mint, t.amount);
    for (const s of Object.values(L.sends)) if (s.state === 'PENDING' && s.secrets.includes(t.secrets[0])) s.state = 'FINALIZED';
    hist(L, 'receive', t.amount, 'FINALIZED', { mintUrl: t.mint });
    return { amount: t.amount, mintUrl: t.mint, message: 'Received ' + t.amount + ' sats' };
  }),
  'POST /wallet/send/cashu': W((L, b) => {
    const amount = sats(b.amount), mint = mintOf(L, b), have = L.balances[mint] || 0, id = 'send_' + rid(6);
    if (have < amount) err(400, 'insufficient balance at ' + mint + ': have ' + have + ' sats, need ' + amount);
    L.balances[mint] -= amount;
    const t = makeToken(mint, amount);
    L.sends[id] = { id, amount, mintUrl: mint, secrets: t.secrets, state: 'PENDING', createdAt: now() };
    hist(L, 'send', amount, 'PENDING', { mintUrl: mint, sendId: id });
    return { token: t.token, amount, mintUrl: mint };
  }),
  'POST /wallet/send/bolt11': W((L, b) => { // the sats leave the wallet (1% fee, at least 1 sat)
    const inv = String(b.invoice || '').trim().toLowerCase().replace(/^lightning:/, ''), amount = bolt11Sats(inv), fee = Math.max(1, Math.ceil(amount / 100));
    if (!amount) err(400, amount === 0 ? 'amountless invoices are not supported' : 'not a bolt11 invoice');
    if (L.melts[sha(inv)] || Object.values(L.quotes).some((x) => x.invoice === inv)) err(409, 'invoice already paid, or issued by this wallet');
    if (walletTotal(L) < amount + fee) err(400, 'insufficient balance: need ' + (amount + fee) + ' sats incl. fee, have ' + walletTotal(L));
    L.melts[sha(inv)] = now();
    hist(L, 'melt', amount, 'PAID', { mintUrl: debitWallet(L, amount + fee), fee });
    return { message: 'Paid ' + amount + ' sats (fee ' + fee + ')', amount, fee, state: 'PAID' };
  }),
  'POST /wallet/cleanup': W((L, b) => { // fails unpaid quotes and reclaims pending sends older than minAgeMs
    const dry = b.dryRun !== false, age = Number(b.minAgeMs) >= 0 ? Number(b.minAgeMs) : 6048e5, mint = b.mintUrl && needMint(b.mintUrl);
    const due = (o, st) => Object.values(o).filter((x) => x.state === st && (!mint || x.mintUrl === mint)), old = (x) => now() - x.createdAt >= age;
    const qs = due(L.quotes, 'pending'), ss = due(L.sends, 'PENDING'), fq = qs.filter(old), rs = ss.filter(old);
    const skipped = qs.length + ss.length - fq.length - rs.length;
    if (!dry) {
      for (const q of fq) { q.state = 'failed'; q.error = 'failed by cleanup'; setHist(L, q.operationId, 'FAILED'); }
      for (const s of rs) { s.state = 'RECLAIMED'; s.secrets.forEach((x) => { L.spent[x] = now(); }); credit(L, s.mintUrl, s.amount); hist(L, 'reclaim', s.amount, 'FINALIZED', { mintUrl: s.mintUrl }); }
    }
    return { dryRun: dry, failedMintQuotes: fq.length, reclaimedSends: rs.length, cancelledMelts: 0, skipped, errors: [],
      message: (dry ? 'Dry run: ' : '') + fq.length + ' mint quote(s) failed, ' + rs.length + ' send(s) reclaimed, ' + skipped + ' younger skipped' };
  }),
  'GET /wallet/npc/address': () => withWallet((L, cfg) => { // WalletPanel reads a top-level "address"
    const address = npcAddress(L, cfg);
    return [200, { address, output: { address, npub: npubOf(cfg.mnemonic), username: L.npc.username } }];
  }),
  'POST /wallet/npc/sync': W((L) => {
    const due = L.npc.payments.filter((p) => !p.claimed), amount = due.reduce((a, p) => a + p.amount, 0);
    due.forEach((p) => { p.claimed = true; });
    if (amount) { credit(L, L.defaultMint, amount); hist(L, 'npc', amount, 'FINALIZED', { mintUrl: L.defaultMint }); }
    return { message: 'Claimed ' + due.length + ' NPC payment(s), ' + amount + ' sats', claimed: due.length, amount };
  }),
  'GET /wallet/npc/pending': W((L) => {
    const due = L.npc.payments.filter((p) => !p.claimed);
    return { pending: due.length, checked: L.npc.payments.length, amount: due.reduce((a, p) => a + p.amount, 0) };
  }),
  'POST /wallet/npc/username': W((L, b, q, cfg) => {
    const name = String(b.username || '').trim().toLowerCase(), addr = name + '@' + NPC;
    if (!/^[a-z0-9._-]{2,32}$/.test(name)) err(400, 'username must be 2-32 characters of a-z 0-9 . _ -');
    if (b.confirm !== true) err(400, 'claiming ' + addr + ' costs ' + NPC_FEE + ' sats; resend with confirm:true');
    if (L.npc.username === name) return { message: addr + ' is already yours', address: addr, fee: 0 };
    if (walletTotal(L) < NPC_FEE) err(400, 'insufficient balance: the claim fee is ' + NPC_FEE + ' sats');
    hist(L, 'fee', NPC_FEE, 'PAID', { mintUrl: debitWallet(L, NPC_FEE), memo: 'NPC username ' + name });
    L.npc.username = name;
    return { message: 'Claimed ' + addr + ' (fee ' + NPC_FEE + ' sats)', address: addr, fee: NPC_FEE };
  }),
};

function send(res, code, obj) {
  if (res.headersSent) return res.end();
  const s = JSON.stringify(obj);
  res.writeHead(code, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(s) });
  res.end(s);
}
async function handle(req, res, server) {
  const u = new URL(req.url, 'http://localhost'), p = u.pathname.replace(/\/+$/, '') || '/';
  try {
    let body = {};
    if (req.method === 'POST') {
      const chunks = []; for await (const c of req) chunks.push(c);
      try { body = JSON.parse(Buffer.concat(chunks).toString('utf8') || '{}') || {}; } catch (e) { return send(res, 400, { error: 'invalid JSON body' }); }
    }
    if (req.method === 'POST' && p === '/stop') {
      say('stop requested; exiting');
      send(res, 200, { output: { message: 'routstrd is stopping' } });
      server.close(); setTimeout(() => process.exit(0), 100);
      return;
    }
    let h = ROUTES[req.method + ' ' + p];
    if (!h && req.method === 'GET' && p.startsWith('/wallet/receive/bolt11/')) {
      const id = decodeURIComponent(p.slice(23));
      h = W((L) => { const q = L.quotes[id] || err(404, 'unknown operation ' + id); return Object.assign({}, q, { createdAt: undefined }); });
    }
    if (!h) return send(res, 404, { error: 'not found: ' + req.method + ' ' + p });
    const out = await h(body, u.searchParams, res);
    if (out) send(res, out[0], out[1]);
  } catch (e) {
    if (e && e.status) send(res, e.status, e.body);
    else { say('error', e && e.stack || e); send(res, 500, { error: String(e && e.message || e) }); }
  }
}
function daemon(args) {
  const opt = (n, d) => { const i = args.indexOf(n); return i >= 0 && args[i + 1] ? args[i + 1] : d; };
  const port = parseInt(opt('--port', process.env.ROUTSTRD_PORT || '8008'), 10), host = opt('--host', '127.0.0.1');
  initState();
  const server = http.createServer((req, res) => { handle(req, res, server); });
  server.on('error', (e) => { console.error('routstrd (stand-in): cannot listen on ' + host + ':' + port + ': ' + e.message); process.exit(1); });
  server.listen(port, host, () => say('routstrd stand-in listening on http://' + host + ':' + port + ' (state ' + STATE + ')'));
  for (const s of ['SIGTERM', 'SIGINT']) process.on(s, () => process.exit(0));
}

// ---- CLI -------------------------------------------------------------------------------------
function initState() {
  fs.mkdirSync(P('logs'), { recursive: true });
  if (!fs.existsSync(P('config.json'))) writeJson(P('config.json'), { provider: null });
  mintSecret();
}
function onboard() {
  initState();
  if (walletCfg()) { console.log('Wallet already initialised in ' + P('wallet') + '; nothing to do.'); return 0; }
  const mnemonic = [...crypto.randomBytes(12)].map((x) => WORDS[x & 127]).join(' ');
  writeJson(P('wallet', 'config.json'), { mnemonic, mintUrl: DEFAULT_MINT, createdAt: new Date().toISOString() }, 0o600);
  console.log('Wallet created (routstrd stand-in).\nRecovery phrase, write it down:\n\n  ' + mnemonic + '\n\nDefault mint: ' + DEFAULT_MINT);
  return 0;
}
async function stop(args) {
  const i = args.indexOf('--port'), port = i >= 0 ? args[i + 1] : process.env.ROUTSTRD_PORT || '8008';
  const call = (method, p) => fetch('http://127.0.0.1:' + port + p, { method, signal: AbortSignal.timeout(3000) }).then((r) => r.status, () => 0);
  if (await call('POST', '/stop') !== 200) { console.log('routstrd is not running'); return 0; }
  for (let k = 0; k < 50 && await call('GET', '/health') === 200; k++) await new Promise((r) => setTimeout(r, 100));
  console.log('routstrd stopped');
  return 0;
}
function doctor() { // conflicts: a ledger or another wallet file that belongs to a different recovery phrase
  const bad = [], cfg = walletCfg(), L = readJson(P('wallet', 'ledger.json'), null);
  console.log('routstrd wallet doctor (stand-in), state ' + STATE);
  if (!cfg) { console.log('No wallet: run `routstrd onboard`.'); return 1; }
  const id = walletIdOf(cfg.mnemonic);
  for (const n of fs.readdirSync(P('wallet')).filter((x) => x.endsWith('.json') && x !== 'config.json' && x !== 'ledger.json')) {
    const o = readJson(P('wallet', n), null);
    if (o && typeof o.mnemonic === 'string' && walletIdOf(o.mnemonic) !== id) bad.push('wallet/' + n + ' holds a different recovery phrase');
  }
  if (!L && fs.existsSync(P('wallet', 'ledger.json'))) bad.push('wallet/ledger.json is not valid JSON');
  if (L && L.walletId !== id) bad.push('wallet/ledger.json belongs to wallet ' + L.walletId + ', the recovery phrase to ' + id);
  console.log('wallet ' + id + ': ' + (L ? L.mints.length + ' mint(s), ' + walletTotal(L) + ' sats' : 'no ledger yet'));
  bad.forEach((p) => console.log('CONFLICT: ' + p));
  if (!bad.length) console.log('OK');
  return bad.length ? 2 : 0;
}

(async () => {
  [fs, path, crypto, http, os] = (await Promise.all(['fs', 'path', 'crypto', 'http', 'os'].map((m) => import('node:' + m)))).map((m) => m.default || m);
  STATE = process.env.ROUTSTRD_HOME || path.join(process.env.HOME || os.homedir(), '.routstrd');
  const args = process.argv.slice(2), cmd = args[0] || '';
  if (cmd === '' || cmd === 'daemon' || cmd === 'start' || (cmd.startsWith('--') && cmd !== '--help')) return daemon(args);
  const rc = cmd === 'onboard' ? onboard() : cmd === 'stop' ? await stop(args) : cmd === 'wallet' && args[1] === 'doctor' ? doctor()
    : (console.log('usage: routstrd [--port N --host H] | onboard [--skip-integration] | stop [--port N] | wallet doctor  (stand-in)'), cmd === '--help' ? 0 : 64);
  process.exit(rc);
})().catch((e) => { console.error(e && e.stack || e); process.exit(1); });
