"""Started by util.PythonPipe: `python s.py [headless]`. Opens Chromium through Selenium (chromedriver from the PATH),
then for each URL line on stdin loads the page, writes its source to the file `transfer` and answers one line;
`close` answers one line and quits the browser."""
import sys

from selenium import webdriver

options = webdriver.ChromeOptions()
if 'headless' in sys.argv[1:]:
    options.add_argument('--headless')
driver = webdriver.Chrome(options=options)

for line in sys.stdin:
    url = line.strip()
    if not url:
        continue
    if url == 'close':
        driver.quit()
        print('closed', flush=True)
        break
    driver.get(url)
    with open('transfer', 'w', encoding='utf-8') as f:
        f.write(driver.page_source)
    print('done', flush=True)
