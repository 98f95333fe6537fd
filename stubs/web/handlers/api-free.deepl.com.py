"""Stand-in of the DeepL API Free (not the real service): the same code as api.deepl.com.py (keys ending in ":fx")."""
import os, runpy
handle = runpy.run_path(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'api.deepl.com.py'))['handle']
