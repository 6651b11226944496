// Stand-in of the script that the app adds to each page (js_address)
document.documentElement.dataset.app = "webapp";
