#!/usr/bin/env python3
"""Stand-in of the real sites for this project's runs and tests (not any real service).

HTTPS on 127.0.0.1:443; the site is chosen by the Host header. handlers/<host>.py, when there is one, answers first
(handle(method, path, query, headers, body) -> None to fall back to the files, or (status, content_type, body));
else sites/<host>/<path> is served, the raw query kept in the file name and index.html for a path ending in '/'.
Started by stubs/web/start."""
import importlib.util, os, re, ssl, sys, threading, traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

HERE = os.path.dirname(os.path.abspath(__file__))
SITES, HANDLERS = os.path.join(HERE, 'sites'), os.path.join(HERE, 'handlers')
TYPES = {'.html': 'text/html', '.htm': 'text/html', '.json': 'application/json', '.js': 'application/javascript',
         '.xml': 'application/xml', '.txt': 'text/plain', '': 'text/html'}
modules, lock = {}, threading.Lock()
sys.dont_write_bytecode = True  # no __pycache__ in handlers/


def handler_for(host):
    file = os.path.join(HANDLERS, host + '.py')
    if not os.path.isfile(file):
        return None
    mtime = os.path.getmtime(file)
    with lock:
        if host not in modules or modules[host][0] != mtime:
            spec = importlib.util.spec_from_file_location('handler_' + host.replace('.', '_'), file)
            module = importlib.util.module_from_spec(spec)
            spec.loader.exec_module(module)
            modules[host] = (mtime, module)
        return modules[host][1]


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    timeout = 120

    def answer(self):
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        host = host if re.fullmatch(r'[a-z0-9-]+(\.[a-z0-9-]+)*', host) else ''
        raw_path, _, query = self.path.partition('?')
        if '://' in raw_path:  # absolute form
            raw_path = '/' + raw_path.split('://', 1)[1].partition('/')[2]
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        while 'chunked' in (self.headers.get('Transfer-Encoding') or ''):
            size = int(self.rfile.readline().split(b';')[0], 16)
            if size == 0:
                self.rfile.readline()  # the closing empty line (no trailers expected)
                break
            body += self.rfile.read(size + 2)[:size]
        result = None
        try:
            module = handler_for(host)
            if module:
                result = module.handle(self.command, raw_path, query, self.headers, body)
        except Exception:
            traceback.print_exc()
            result = 500, 'text/plain', traceback.format_exc()
        if result is None:
            result = self.file(host, unquote(raw_path), query)
        status, ctype, data = result
        if isinstance(data, str):
            data = data.encode('utf-8')
        self.send_response(status)
        text = 'charset' not in ctype and (ctype.startswith('text/') or ctype in TYPES.values())
        self.send_header('Content-Type', ctype + '; charset=utf-8' if text else ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def file(self, host, path, query):
        site = os.path.realpath(os.path.join(SITES, host))
        name = path.lstrip('/')
        if name == '' or name.endswith('/'):
            name += 'index.html'
        ext = os.path.splitext(name)[1].lower()
        if query:
            name += '?' + query
        file = os.path.realpath(os.path.join(site, name))
        if not host or not file.startswith(site + os.sep) or not os.path.isfile(file):
            return 404, 'text/html', '<html><body>404 Not Found</body></html>'
        with open(file, 'rb') as f:
            return 200, TYPES.get(ext, 'text/html'), f.read()

    def __getattr__(self, name):  # do_GET, do_POST, do_PUT, ... all answer the same way
        if name.startswith('do_'):
            return self.answer
        raise AttributeError(name)

    def log_message(self, format, *args):
        sys.stderr.write('%s %s %s\n' % (self.headers.get('Host') if self.headers else '-', self.log_date_time_string(),
                                         format % args))


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):  # one line, e.g. a client that refused the certificate
        sys.stderr.write('connection error: %r\n' % (sys.exc_info()[1],))


CERT, KEY, current = os.path.join(HERE, '.run', 'cert.pem'), os.path.join(HERE, '.run', 'key.pem'), (None, None)


def context():  # for the newest certificate (start makes a new one when a host is added): no restart needed
    global current
    mtime = os.path.getmtime(CERT)
    if current[0] != mtime:
        new = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        new.load_cert_chain(CERT, KEY)
        new.sni_callback = switch
        current = mtime, new
    return current[1]


def switch(sock, server_name, old):  # at each handshake, before the certificate is sent
    if context() is not old:
        sock.context = context()


def main():
    server = Server(('127.0.0.1', 443), Handler)
    # the TLS handshake happens in the request's thread, so a slow or refusing client holds up no other
    server.socket = context().wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.serve_forever()


if __name__ == '__main__':
    main()
