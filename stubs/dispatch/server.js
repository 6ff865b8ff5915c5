// Stand-in for the taxi dispatch web service the app talks to (NOT the real service).
// It keeps accounts, confirmation codes and orders in memory and reads streets, houses and
// objects from geodata.json beside it. Node.js 20, no dependencies.
//
//   node server.js [port] [stepMs] [noCarMs]
//   (or env DISPATCH_PORT, DISPATCH_STEP_MS, DISPATCH_NO_CAR_MS)
//
// Listens on 127.0.0.1 (default port 7200). App routes live under /api/ (base URL
// http://127.0.0.1:<port>/api/). Stand-in only, outside /api/: GET /sms/<phone> gives the last
// confirmation code sent to that phone as {"phone","code"} (404 when none); codes are also
// printed on the console. POST /decline/<uid>: the order's driver declines it (close_reason 2);
// POST /dispatcherCancel/<uid>: the dispatcher cancels it (close_reason 3).
// Orders move WaitingCarSearch -> SearchesForCar -> CarFound -> Running -> Executed, one status
// per step of stepMs milliseconds (default 20000). Each driver (DRIVERS) takes one order at a
// time until it is executed or canceled; an order that has searched for a step takes the first
// free driver, else waits for one, oldest first, and closes with close_reason 4 (no car) when
// none frees within noCarMs of its search start (default 6 steps).
// Errors: HTTP 400 (404 for an unknown route) with {"Id": <code>, "Message": "..."}.
'use strict';
const http = require('http');
const crypto = require('crypto');
const path = require('path');
const fs = require('fs');

const PORT = Number(process.argv[2] || process.env.DISPATCH_PORT || 7200);
const STEP_MS = Number(process.argv[3] || process.env.DISPATCH_STEP_MS || 20000);
const NO_CAR_MS = Number(process.argv[4] || process.env.DISPATCH_NO_CAR_MS || 6 * STEP_MS);
const GEO = JSON.parse(fs.readFileSync(path.join(__dirname, 'geodata.json'), 'utf8'));

const E = { LOGIN: -2, NO_USER: -3, PARAMS: -10, FORBIDDEN: -31, REGISTERED: -32, PHONE: -34,
  CODE: -35, EMPTY_PASS: -36, PASS_DIFFER: -37, PASS_LEN: -38, VERIFIED: -42 };

// Tariff (UAH): base fare plus a fare per km over the route points; an undefined route pays
// the minimum fare. Vehicle classes multiply, options add a fixed sum, add_cost is added last.
const TARIFF = { base: 50, perKm: 10, minimum: 70, currency: 'грн' };
const CLASS_FACTOR = { minibus: 1.5, premium: 1.8, wagon: 1.2 };
const OPTION_SURCHARGE = { baggage: 15, animal: 20, conditioner: 10, courier_delivery: 30,
  terminal: 5, receipt: 5 };
const DRIVERS = [
  { phone: '0671234501', car: 'Skoda Octavia, сірий, АА 1234 ВК' },
  { phone: '0502345602', car: 'Toyota Camry, чорний, АА 5678 ІО' },
  { phone: '0933456703', car: 'Renault Logan, білий, АІ 9012 ЕН' },
];

const users = new Map();     // phone key -> {phone, hash, firstName}
const approved = new Set();  // phone keys confirmed without an account
const codes = new Map();     // phone key -> last confirmation code
const orders = new Map();    // uid -> order

class ApiError extends Error {
  constructor(id, message, extra) { super(message); this.id = id; this.extra = extra; }
}
const fail = (id, message, extra) => { throw new ApiError(id, message, extra); };

// ---------------------------------------------------------------- helpers
// Any phone form ("380501234567", "+380501234567", "0501234567") -> "0501234567", or null.
function phoneKey(value) {
  const d = String(value == null ? '' : value).replace(/\D/g, '');
  if (d.length === 10 && d[0] === '0') return d;
  if (d.length === 12 && d.startsWith('380')) return d.slice(2);
  return null;
}
const needPhone = (value) => phoneKey(value) || fail(E.PHONE, 'Wrong phone format');
const sha512 = (s) => crypto.createHash('sha512').update(String(s), 'utf8').digest('hex');
const isTrue = (v) => v === true || v === 'true';

function sendCode(key) {
  const code = String(crypto.randomInt(1000, 10000));
  codes.set(key, code);
  console.log(`SMS to ${key}: confirmation code ${code}`);
  return { phone: key };
}

function checkCode(key, code) {
  if (!codes.has(key) || codes.get(key) !== String(code == null ? '' : code)) {
    fail(E.CODE, 'Wrong confirmation code');
  }
}

function checkPasswords(body) {
  const p = body.password == null ? '' : String(body.password);
  if (p.trim() === '') fail(E.EMPTY_PASS, 'Empty password');
  if (p !== String(body.confirm_password)) fail(E.PASS_DIFFER, 'Passwords differ');
  if (p.length < 7 || p.length > 30) fail(E.PASS_LEN, 'Password must be 7..30 characters');
  return sha512(p);
}

// Authorization: Basic base64(login:hash). Empty login and hash (a phone confirmed without an
// account) give null, an anonymous caller; anything else must match an account, or -2.
function caller(req) {
  const m = /^Basic\s+(.*)$/i.exec(req.headers.authorization || '');
  const text = m ? Buffer.from(m[1], 'base64').toString('utf8') : ':';
  const i = text.indexOf(':');
  const login = i < 0 ? text : text.slice(0, i);
  const hash = i < 0 ? '' : text.slice(i + 1);
  if (login === '' && hash === '') return null;
  const user = users.get(phoneKey(login));
  if (!user || user.hash !== hash.toLowerCase()) fail(E.LOGIN, 'Wrong login or password');
  return user;
}
const needUser = (req) => caller(req) || fail(E.LOGIN, 'Wrong login or password');

function localTime(d = new Date()) {
  const p = (n, w = 2) => String(n).padStart(w, '0');
  return `${d.getFullYear()}-${p(d.getMonth() + 1)}-${p(d.getDate())}T${p(d.getHours())}:` +
    `${p(d.getMinutes())}:${p(d.getSeconds())}.${p(d.getMilliseconds(), 3)}`;
}

// Great-circle distance in metres.
function distance(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180, R = 6371000;
  const a = Math.sin((lat2 - lat1) * rad / 2) ** 2 +
    Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin((lng2 - lng1) * rad / 2) ** 2;
  return 2 * R * Math.asin(Math.sqrt(a));
}

// ---------------------------------------------------------------- geodata
const lower = (s) => String(s).toLocaleLowerCase('uk');
const streetJson = (s, houses) => ({ name: s.name, old_name: s.old_name, locale: GEO.locale,
  houses: houses.map(([house, lat, lng]) => ({ house, lat, lng })) });
const objectJson = (o) => ({ name: o.name, lat: o.lat, lng: o.lng, locale: GEO.locale });

function searchGeodata(q) {
  let streets, objects;
  const limit = Number(q.limit) > 0 ? Number(q.limit) : 100;
  if (q.q !== undefined) {
    const text = lower(q.q.trim());
    if (text === '') fail(E.PARAMS, 'Empty query');
    streets = GEO.streets.filter((s) => lower(s.name).includes(text) || lower(s.old_name).includes(text))
      .map((s) => streetJson(s, s.houses));
    objects = GEO.objects.filter((o) => lower(o.name).includes(text)).map(objectJson);
  } else {
    const lat = Number(q.lat), lng = Number(q.lng), r = Number(q.r);
    if (![lat, lng, r].every(Number.isFinite) || q.lat === '' || q.lng === '' || r < 0) {
      fail(E.PARAMS, 'Need q, or lat, lng and r');
    }
    const near = (la, ln) => distance(lat, lng, la, ln) <= r;
    const away = ([, la, ln]) => distance(lat, lng, la, ln);
    streets = GEO.streets.map((s) => [s, s.houses.filter(([, la, ln]) => near(la, ln))
      .sort((a, b) => away(a) - away(b))])
      .filter(([, houses]) => houses.length > 0).map(([s, houses]) => streetJson(s, houses));
    objects = GEO.objects.filter((o) => near(o.lat, o.lng)).map(objectJson);
  }
  return { geo_streets: { geo_street: streets.slice(0, limit) },
    geo_objects: { geo_object: objects.slice(0, limit) } };
}

// A route point {name, number?} -> [lat, lng]: street name + house number, else object name.
function locate(point) {
  const name = lower(point && point.name != null ? point.name : '');
  if (point && point.number != null && point.number !== '') {
    const street = GEO.streets.find((s) => lower(s.name) === name);
    const house = street && street.houses.find(([h]) => lower(h) === lower(point.number));
    if (house) return [house[1], house[2]];
  } else {
    const obj = GEO.objects.find((o) => lower(o.name) === name);
    if (obj) return [obj.lat, obj.lng];
  }
  return fail(E.PARAMS, `Route point not found: ${point && point.name} ${(point && point.number) || ''}`);
}

// ---------------------------------------------------------------- orders
function orderCost(body) {
  const route = Array.isArray(body.route) ? body.route : [];
  if (route.length === 0) fail(E.PARAMS, 'Empty route');
  const points = route.map(locate);
  let cost = TARIFF.minimum;
  if (!isTrue(body.route_undefined)) {
    let metres = 0;
    for (let i = 1; i < points.length; i++) metres += distance(...points[i - 1], ...points[i]);
    cost = Math.max(TARIFF.minimum, TARIFF.base + TARIFF.perKm * metres / 1000);
  }
  for (const k of Object.keys(CLASS_FACTOR)) if (isTrue(body[k])) { cost *= CLASS_FACTOR[k]; break; }
  for (const k of Object.keys(OPTION_SURCHARGE)) if (isTrue(body[k])) cost += OPTION_SURCHARGE[k];
  const add = body.add_cost == null || body.add_cost === '' ? 0 : Number(body.add_cost);
  if (!Number.isFinite(add) || add < 0) fail(E.PARAMS, 'Wrong add_cost');
  return Math.round(cost + add);
}

const newUid = () => crypto.randomUUID().replace(/-/g, '');

function createOrder(req, body) {
  const user = caller(req);
  const cost = orderCost(body);
  let owner = user && user.phone;
  if (!owner) {
    owner = phoneKey(body.user_phone);
    if (!owner || !(approved.has(owner) || users.has(owner))) fail(E.FORBIDDEN, 'Phone not confirmed');
  }
  const order = { uid: newUid(), owner, cost, status: 'WaitingCarSearch', closeReason: -1, driver: null,
    required_time: body.required_time ? String(body.required_time) : localTime() };
  orders.set(order.uid, order);
  console.log(`order ${order.uid} for ${owner}: ${cost} ${TARIFF.currency}`);
  later(order, STEP_MS, () => {
    order.status = 'SearchesForCar';
    order.noCar = setTimeout(() => close(order, 4), NO_CAR_MS);
    later(order, STEP_MS, () => { order.waiting = true; dispatch(); });
  });
  const seconds = Math.max(1, Math.ceil(STEP_MS / 1000));
  return { dispatching_order_uid: order.uid, find_car_timeout: 2 * seconds, find_car_delay: seconds };
}

const later = (order, ms, next) => { order.timer = setTimeout(next, ms); };

// Free drivers take the orders waiting for a car, oldest first; the car then drives a step to
// the client and a step with the client, and is free again when the order is executed.
function dispatch() {
  for (const order of orders.values()) {
    const driver = DRIVERS.find((d) => !d.order);
    if (!driver) return;
    if (!order.waiting) continue;
    order.waiting = false;
    clearTimeout(order.noCar);
    driver.order = order;
    order.driver = driver;
    order.status = 'CarFound';
    later(order, STEP_MS, () => {
      order.status = 'Running';
      later(order, STEP_MS, () => close(order, 0));
    });
  }
}

// Executed (0) or Canceled (1 client, 2 driver, 3 dispatcher, 4 no car); frees the driver.
function close(order, reason) {
  clearTimeout(order.timer);
  clearTimeout(order.noCar);
  order.waiting = false;
  order.status = reason === 0 ? 'Executed' : 'Canceled';
  order.closeReason = reason;
  if (order.driver) order.driver.order = null;
  console.log(`order ${order.uid}: ${order.status} (close_reason ${reason})`);
  dispatch();
}

function findOrder(req, uid) {
  const user = caller(req);
  const order = orders.get(uid) || fail(E.PARAMS, 'No such order', { dispatching_order_uid: uid });
  if (user && order.owner !== user.phone) fail(E.FORBIDDEN, 'Not your order', { dispatching_order_uid: uid });
  return order;
}

function orderInfo(order) {
  const status = order.status;
  const withCar = ['CarFound', 'Running', 'Executed'].includes(status);
  return { dispatching_order_uid: order.uid, execution_status: status, order_cost: String(order.cost),
    currency: TARIFF.currency, order_car_info: withCar ? order.driver.car : '',
    driver_phone: withCar ? order.driver.phone : '', required_time: order.required_time,
    close_reason: order.closeReason, cancel_reason_comment: '', order_is_archive: order.closeReason >= 0 };
}

function cancelOrder(order) {
  const status = order.status;
  const ok = status === 'WaitingCarSearch' || status === 'SearchesForCar';
  if (ok) close(order, 1);
  return { dispatching_order_uid: order.uid, order_client_cancel_result: ok ? 1 : 0 };
}

// Stand-in only: the order's driver declines it (2), or the dispatcher cancels it (3).
function closeBy(uid, reason) {
  const order = orders.get(uid) || fail(E.PARAMS, 'No such order');
  if (order.closeReason >= 0) fail(E.PARAMS, 'Order already closed');
  if (reason === 2 && !order.driver) fail(E.PARAMS, 'No driver has this order');
  close(order, reason);
  return orderInfo(order);
}

// ---------------------------------------------------------------- routes
// Keys are "METHOD path" with the /api/ prefix and trailing slashes removed.
const routes = {
  'POST account/register/sendConfirmCode': (req, b) => {
    const key = needPhone(b.phone);
    if (users.has(key)) fail(E.REGISTERED, 'Already registered');
    return sendCode(key);
  },
  'POST account/register': (req, b) => {
    const key = needPhone(b.phone);
    if (users.has(key)) fail(E.REGISTERED, 'Already registered');
    checkCode(key, b.confirm_code);
    const hash = checkPasswords(b);
    users.set(key, { phone: key, hash, firstName: b.user_first_name == null ? '' : String(b.user_first_name) });
    codes.delete(key);
    return profile(users.get(key));
  },
  'POST account': (req, b) => {
    const user = users.get(phoneKey(b.Login));
    if (!user || user.hash !== String(b.Password || '').toLowerCase()) fail(E.LOGIN, 'Wrong login or password');
    return profile(user);
  },
  'POST account/restore/sendConfirmCode': (req, b) => {
    const key = needPhone(b.phone);
    if (!users.has(key)) fail(E.NO_USER, 'No such user');
    return sendCode(key);
  },
  'POST account/restore/checkConfirmCode': (req, b) => {
    const key = needPhone(b.phone);
    if (!users.has(key)) fail(E.NO_USER, 'No such user');
    checkCode(key, b.confirm_code);
    return { phone: key };
  },
  'POST account/restore': (req, b) => {
    const key = needPhone(b.phone);
    const user = users.get(key) || fail(E.NO_USER, 'No such user');
    checkCode(key, b.confirm_code);
    user.hash = checkPasswords(b);
    codes.delete(key);
    return profile(user);
  },
  'POST approvedPhones/sendConfirmCode': (req, b) => {
    const key = needPhone(b.phone);
    if (approved.has(key)) fail(E.VERIFIED, 'Phone already verified');
    return sendCode(key);
  },
  'POST approvedPhones': (req, b) => {
    const key = needPhone(b.phone);
    if (approved.has(key)) fail(E.VERIFIED, 'Phone already verified');
    checkCode(key, b.confirm_code);
    approved.add(key);
    codes.delete(key);
    return { phone: key };
  },
  'GET clients/profile': (req) => profile(needUser(req)),
  'GET clients/ordershistory': (req, b, q) => {
    const user = needUser(req);
    const wanted = q.executionStatus || '*';
    return [...orders.values()].filter((o) => o.owner === user.phone)
      .map((o) => ({ dispatching_order_uid: o.uid, execution_status: o.status, required_time: o.required_time }))
      .filter((o) => wanted === '*' || o.execution_status === wanted);
  },
  'GET geodata/search': (req, b, q) => { caller(req); return searchGeodata(q); },
  'POST weborders/cost': (req, b) => {
    caller(req);
    return { dispatching_order_uid: newUid(), order_cost: String(orderCost(b)),
      currency: TARIFF.currency, discount_trip: false };
  },
  'POST weborders': (req, b) => createOrder(req, b),
};
const profile = (u) => ({ user_phone: '38' + u.phone, user_first_name: u.firstName });

function route(req, pathname, body, query) {
  const p = pathname.replace(/^\/api\//, '').replace(/\/+$/, '');
  const handler = routes[`${req.method} ${p}`];
  if (handler) return handler(req, body, query);
  let m;
  if (req.method === 'GET' && (m = /^weborders\/([^/]+)$/.exec(p))) return orderInfo(findOrder(req, m[1]));
  if (req.method === 'PUT' && (m = /^weborders\/cancel\/([^/]+)$/.exec(p))) return cancelOrder(findOrder(req, m[1]));
  return null;
}

function send(res, status, data) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(data));
}

http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const query = Object.fromEntries(url.searchParams);
    try {
      const by = /^\/(decline|dispatcherCancel)\/([^/]+)\/?$/.exec(url.pathname);
      if (req.method === 'POST' && by) return send(res, 200, closeBy(by[2], by[1] === 'decline' ? 2 : 3));
      const sms = /^\/sms\/([^/]+)\/?$/.exec(url.pathname);
      if (req.method === 'GET' && sms) {
        const key = phoneKey(decodeURIComponent(sms[1]));
        return codes.has(key) ? send(res, 200, { phone: key, code: codes.get(key) })
          : send(res, 404, { Id: E.PARAMS, Message: 'No code sent to this phone' });
      }
      let body = {};
      if (raw.trim() !== '') {
        try { body = JSON.parse(raw); } catch (e) { fail(E.PARAMS, 'Body is not JSON'); }
      }
      const result = url.pathname.startsWith('/api/') ? route(req, url.pathname, body || {}, query) : null;
      if (result === null) return send(res, 404, { Id: E.PARAMS, Message: `No route ${req.method} ${url.pathname}` });
      send(res, 200, result);
    } catch (e) {
      if (!(e instanceof ApiError)) { console.error(e); return send(res, 500, { Id: 0, Message: String(e) }); }
      send(res, 400, { Id: e.id, Message: e.message, ...e.extra });
    }
    console.log(`${req.method} ${req.url} -> ${res.statusCode}`);
  });
}).listen(PORT, '127.0.0.1', () => {
  console.log(`dispatch stand-in on http://127.0.0.1:${PORT}/api/ (step ${STEP_MS} ms, no car after ${NO_CAR_MS} ms)`);
});
