"""Stand-in of the DeepL API v2 (not the real service, and no translator): no served package translates here, so
/v2/translate answers each text computed from it: the glossary's entries (glossary_id, data in api.deepl.com.json)
put in for their words, outside the tags when tag_handling is html, and the target language marked in front,
e.g. "[RU] LED фара". /v2/glossaries lists the glossaries of the data file. Needs the header
"Authorization: DeepL-Auth-Key <key>"; a key ending in ":fx" belongs to api-free.deepl.com, any other to api.deepl.com.
Bodies as form fields or JSON, answers in the shape of the real API."""
import json, os, re
from urllib.parse import parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'api.deepl.com.json')


def error(status, message):
    return status, 'application/json', json.dumps({'message': message})


def translate(text, target, entries, html):
    for word in sorted(entries, key=len, reverse=True):
        pattern = re.compile(r'(?<![\w-])%s(?![\w-])' % re.escape(word), re.I)
        parts = re.split(r'(<[^>]*>)', text) if html else [text]
        text = ''.join(p if p.startswith('<') else pattern.sub(entries[word], p) for p in parts)
    return '[%s] %s' % (target.upper().split('-')[0], text)


def handle(method, path, query, headers, body):
    key = (headers.get('Authorization') or '').partition('DeepL-Auth-Key ')[2].strip()
    if not key:
        return error(403, 'Authorization failure')
    if key.endswith(':fx') != (headers.get('Host') or '').startswith('api-free.'):
        return error(403, 'Wrong endpoint. Use https://api%s.deepl.com' % ('-free' if key.endswith(':fx') else ''))
    with open(DATA, encoding='utf-8') as f:
        glossaries = json.load(f)['glossaries']
    if path == '/v2/glossaries' and method == 'GET':
        return 200, 'application/json', json.dumps({'glossaries': [
            dict({k: v for k, v in g.items() if k != 'entries'}, ready=True, entry_count=len(g['entries'])) for g in glossaries]})
    if path != '/v2/translate' or method != 'POST':
        return error(404, 'Not found')
    if 'json' in (headers.get('Content-Type') or ''):
        params = json.loads(body or b'{}')
    else:
        params = {k: v if k == 'text' else v[-1] for k, v in parse_qs(body.decode('utf-8') or query).items()}
    texts = params.get('text') or []
    texts = [texts] if isinstance(texts, str) else texts
    target, source = params.get('target_lang') or '', (params.get('source_lang') or '').lower()
    if not texts or not target:
        return error(400, "Parameter 'text' and 'target_lang' are required")
    entries = {}
    if params.get('glossary_id'):
        glossary = next((g for g in glossaries if g['glossary_id'] == params['glossary_id']), None)
        if glossary is None:
            return error(404, 'Glossary not found')
        if glossary['source_lang'] != source or glossary['target_lang'] != target.lower().split('-')[0]:
            return error(400, "Glossary's languages do not match source_lang and target_lang")
        entries = glossary['entries']
    html = params.get('tag_handling') == 'html'
    return 200, 'application/json', json.dumps({'translations': [
        {'detected_source_language': (source or 'en').upper(), 'text': translate(t, target, entries, html), 'billed_characters': len(t)}
        for t in texts]}, ensure_ascii=False)
