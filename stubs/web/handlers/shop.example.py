"""Stand-in of the Webasyst shop admin at shop.example/webasyst/shop/ (not the real service), over shop.example.json:
the product search (?module=products&view=table&text=..., the list in the page as `products: [...],`), the products
page (?action=products) with a `_csrf` it issues, and POST ?module=products&action=deleteList, which removes exactly
the posted product_id[] when `_csrf` is one it issued. Every admin request needs the session cookie of the data file
(the one a user's cookies.json holds), else 403. The products live in this process; stand-in only:
POST ?module=stand-in&action=reset starts again from the full list of the data file."""
import json, os, secrets
from urllib.parse import parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'shop.example.json')
state = {'products': None, 'tokens': set(), 'session': {}}


def load():
    with open(DATA, encoding='utf-8') as f:
        data = json.load(f)
    state.update(products=data['products'], tokens=set(), session=data['session'])


def logged_in(headers):
    cookies = dict(c.strip().split('=', 1) for c in (headers.get('Cookie') or '').split(';') if '=' in c)
    return all(cookies.get(k) == v for k, v in state['session'].items())


def handle(method, path, query, headers, body):
    if path != '/webasyst/shop/':
        return None
    q = {k: v[-1] for k, v in parse_qs(query, keep_blank_values=True).items()}
    if state['products'] is None or (q.get('module') == 'stand-in' and q.get('action') == 'reset' and method == 'POST'):
        load()
        if q.get('module') == 'stand-in':
            return 200, 'application/json', json.dumps({'status': 'ok', 'count': len(state['products'])})
    if not logged_in(headers):
        return 403, 'text/html', '<html><body>Login required</body></html>'
    if q.get('action') == 'products' and 'module' not in q:
        token = secrets.token_hex(16)
        state['tokens'].add(token)
        return 200, 'text/html', '<html><body><form><input type="hidden" name="_csrf" value="%s"></form></body></html>' % token
    if q.get('module') == 'products' and 'text' in q:
        found = [p for p in state['products'] if q['text'].lower() in p['name'].lower()]
        return 200, 'text/html', '<script>$.product_list.init({\nproducts: %s,\ntotal_count: %d\n});</script>' % (
            json.dumps(found, ensure_ascii=False), len(found))
    if q.get('module') == 'products' and q.get('action') == 'deleteList' and method == 'POST':
        form = parse_qs(body.decode('utf-8'))
        if form.get('_csrf', [''])[0] not in state['tokens']:
            return 403, 'application/json', json.dumps({'status': 'fail', 'errors': ['CSRF Protection']})
        ids = set(form.get('product_id[]', []))
        state['products'] = [p for p in state['products'] if p['id'] not in ids]
        return 200, 'application/json', json.dumps({'status': 'ok', 'data': {'count': len(ids)}})
    return None
