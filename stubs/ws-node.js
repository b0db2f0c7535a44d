// Stand-in for the WebSocket server ("node") that the server tunnels WebSocket upgrades to
// (WS_SERVERIP:WS_SERVERPORT). Not the real application server: it answers the handshake
// with Node's "ws" package and echoes every message back to its sender.
// Run: node stubs/ws-node.js [PORT] [HOST]   (after "npm install --prefix stubs")
const { WebSocketServer } = require('ws');

const port = parseInt(process.argv[2] || '8080', 10);
const host = process.argv[3] || '127.0.0.1';
const wss = new WebSocketServer({ port, host });
wss.on('connection', (socket) => {
  socket.on('message', (data, isBinary) => socket.send(data, { binary: isBinary }));
});
wss.on('listening', () => console.log(`ws node stand-in listening on ${host}:${port}`));
