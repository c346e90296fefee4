#!/usr/bin/env node
/*
 * STAND-IN MINT TOOL (payer side) for the routstrd stand-in, written for this project's tests.
 * Usage: node pay-invoice.js <bolt11> [state-dir]
 *        node pay-invoice.js <address@npubx.cash> <amount> [state-dir]
 * state-dir defaults to $ROUTSTRD_HOME or $HOME/.routstrd (the daemon's state dir). An invoice must
 * be one the daemon issued on /wallet/receive/bolt11 and still unpaid (checked in
 * wallet/ledger.json). The payment is dropped as <state>/mint/paid/<id>.json; the daemon settles it
 * on its next request (the invoice status turns "finalized", the balance rises; address payments
 * wait for /wallet/npc/sync).
 */
'use strict';
const fs = require('node:fs'), path = require('node:path'), crypto = require('node:crypto'), os = require('node:os');
const a = process.argv.slice(2), what = String(a[0] || '').trim().toLowerCase().replace(/^lightning:/, ''), isAddr = what.includes('@');
const amount = isAddr ? Number(a[1]) : undefined;
const state = a[isAddr ? 2 : 1] || process.env.ROUTSTRD_HOME || path.join(process.env.HOME || os.homedir(), '.routstrd');
const die = (m, rc) => { console.error(m); process.exit(rc || 1); };
if (isAddr ? !(Number.isInteger(amount) && amount > 0) : !/^ln[a-z0-9]+$/.test(what)) {
  die('usage: pay-invoice.js <bolt11> [state-dir] | pay-invoice.js <address> <amount> [state-dir]', 64);
}
if (!isAddr) {
  let L; try { L = JSON.parse(fs.readFileSync(path.join(state, 'wallet', 'ledger.json'), 'utf8')); } catch (e) { die('no wallet ledger in ' + state); }
  const q = Object.values(L.quotes || {}).find((x) => x.invoice === what);
  if (!q) die('refused: invoice not issued by the wallet in ' + state);
  if (q.state !== 'pending') die('refused: invoice is ' + (q.state === 'finalized' ? 'already paid' : q.state));
}
const dir = path.join(state, 'mint', 'paid'), f = path.join(dir, Date.now() + '-' + crypto.randomBytes(4).toString('hex') + '.json');
fs.mkdirSync(dir, { recursive: true });
fs.writeFileSync(f + '.tmp', JSON.stringify(isAddr ? { address: what, amount } : { invoice: what }));
fs.renameSync(f + '.tmp', f);
console.log(isAddr ? 'sent ' + amount + ' sats to ' + what + ' (claimed on NPC sync)' : 'paid; the daemon credits it on its next request');
