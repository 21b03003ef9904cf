// Stand-in for the app's server (Utils.BASE_URL), which can't be had here: the login HTTP API that
// UserAPI declares and the socket.io events that BackgroundService speaks. Users come from users.json
// beside this file; tokens are issued at login and kept in memory. Listens on loopback only.
// Start: node stubs/server.js (PORT sets the port, 3900 by default).
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const users = require('./users.json');

const tokens = new Map(); // token -> userName

// The app reads only the body, so every answer is HTTP 200 with error/message/data.
function answer(res, error, message, data) {
    res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify({ error, message, data }));
}

function withoutPassword(user) {
    const { password, ...rest } = user;
    return rest;
}

function login(form, res) {
    const username = form.get('username') || '';
    const password = form.get('password') || '';
    if (username.trim() === '' || password === '') {
        return answer(res, true, 'Vui lòng nhập tài khoản và mật khẩu', null);
    }
    const user = users.find((u) => u.userName === username);
    if (!user || user.password !== password) {
        return answer(res, true, 'Sai tài khoản hoặc mật khẩu', null);
    }
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, user.userName);
    answer(res, false, '', { token, user: withoutPassword(user) });
}

function checkToken(form, res) {
    const token = form.get('token') || '';
    const user = users.find((u) => u.userName === tokens.get(token));
    if (!user) {
        return answer(res, true, 'Phiên đăng nhập không hợp lệ', null);
    }
    answer(res, false, '', { token, user: withoutPassword(user) });
}

const routes = { '/api/user/login': login, '/api/user/check-token': checkToken };

const server = http.createServer((req, res) => {
    const route = req.method === 'POST' && routes[req.url];
    if (!route) {
        res.writeHead(404);
        return res.end();
    }
    let body = '';
    req.on('data', (chunk) => (body += chunk));
    req.on('end', () => route(new URLSearchParams(body), res));
});

// Each app client listens for events named after its user, so relaying is emitting under that name.
const io = new Server(server);
io.on('connection', (socket) => {
    socket.on('bluetooth-open-device', (data) => {
        io.emit(`${data.userName}-bluetooth-open-device`, { 'key-open-device': data['key-open-device'] });
    });
    socket.on('bluetooth-vibrate', (data) => {
        io.emit(`${data.userName}-bluetooth-vibrate`, { vibrate: data.vibrate });
    });
    // Another client sends a user a vibration pattern such as "short_long_short".
    socket.on('vibrate', (data) => {
        io.emit(data.userName, { vibrate: data.vibrate });
    });
});

const port = Number(process.env.PORT || 3900);
server.listen(port, '127.0.0.1', () => console.log(`server stand-in listening on http://127.0.0.1:${port}`));
