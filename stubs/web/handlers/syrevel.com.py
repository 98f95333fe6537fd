"""Stand-in of syrevel.com's /catalog/load-modification/<product>/<property>/ (not the real service): the values
posted (the chosen one as modification[<property>], the others as <property>) pick the variation of that product
in syrevel.com.json, whose link is answered as {"response": {"link": ...}}. Every other request is served from files."""
import json, os, re
from urllib.parse import parse_qsl

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'syrevel.com.json')


def handle(method, path, query, headers, body):
    m = re.search(r'/catalog/load-modification/([^/]+)/', path)
    if not m or method != 'POST':
        return None
    with open(DATA, encoding='utf-8') as f:
        variations = json.load(f).get(m.group(1), [])
    chosen = {re.sub(r'^modification\[(.*)\]$', r'\1', k): v for k, v in parse_qsl(body.decode('utf-8'))}
    for v in variations:
        if all(chosen.get(k) == value for k, value in v['values'].items()):
            return 200, 'application/json', json.dumps({'response': {'link': v['link']}})
    return 404, 'application/json', json.dumps({'error': 'no such modification'})
