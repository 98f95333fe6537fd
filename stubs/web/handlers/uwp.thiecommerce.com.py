"""Stand-in of RealTruck's order-controls API (uwp.thiecommerce.com), not the real service.

POST /uwp-v3/channels/YOUR_CHANNEL_ID/ordercontrols/<type> with the choices made so far as JSON ({"year": "2020",
"makeSlug": "ford", ...}). Over the fitments of that type in uwp.thiecommerce.com.json that match the choices it answers
the next drill {"drill": {"type", "options": [{"slug", "text"}]}} (a year with no fitment: no options), or, once every
drill of the matching fitments is chosen, the one product they lead to {"product": {...}}.
A fitment names its years, then its drills in order: [slug, text], or a text alone (no slug; chosen by text)."""
import json, os, re

CATALOGUE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'uwp.thiecommerce.com.json')
PATH = re.compile(r'/uwp-v3/channels/YOUR_CHANNEL_ID/ordercontrols/([^/]+)')


def option(value):
    return {'slug': value[0], 'text': value[1]} if isinstance(value, list) else {'slug': None, 'text': value}


def answer(status, data):
    return status, 'application/json', json.dumps(data)


def handle(method, path, query, headers, body):
    found = PATH.fullmatch(path)
    if method != 'POST' or not found:
        return None
    with open(CATALOGUE, encoding='utf-8') as f:
        products = json.load(f).get(found.group(1))
    if products is None:
        return answer(404, {'error': 'unknown product type'})
    chosen = json.loads(body or b'{}')
    fitments = []  # (product, {drill: option}) per year, drills in order
    for product in products:
        for fit in product['fits']:
            for year in range(fit['years'][0], fit['years'][1] + 1):
                drills = {'year': option([str(year), str(year)])}
                drills.update((k, option(v)) for k, v in fit.items() if k != 'years')
                fitments.append((product, drills))
    matching = [(p, d) for p, d in fitments
                if all(k in d and (d[k]['slug'] or d[k]['text']) == str(v) for k, v in chosen.items())]
    rest = [d for p, d in matching if any(k not in chosen for k in d)]
    if matching and not rest:
        found = {p['sku']: p for p, d in matching}
        if len(found) > 1:
            return answer(500, {'error': 'the choices lead to several products: ' + ', '.join(found)})
        return answer(200, {'product': {k: v for k, v in matching[0][0].items() if k != 'fits'}})
    drill = next((k for k in rest[0] if k not in chosen), None) if rest else \
        next((k for k in ('year', 'makeSlug', 'modelSlug') if k not in chosen), 'modelSlug')
    options = []
    for d in rest:
        if drill in d and d[drill] not in options:
            options.append(d[drill])
    return answer(200, {'drill': {'type': drill, 'options': sorted(options, key=lambda o: o['text'])}})
