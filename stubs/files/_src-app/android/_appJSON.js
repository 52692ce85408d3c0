{
  "specialButtons": [
    {
      "title": {"en": "Coupons", "de": "Gutscheine", "ru": "Купоны"},
      "subtitle": {"en": "Today's coupons", "de": "Gutscheine von heute", "ru": "Купоны дня"},
      "show": true,
      "external": false,
      "icon": "https://appfiles.example/img/coupons.png",
      "showCountry": "all",
      "url": "https://m.aliexpress.com/coupon.html"
    },
    {
      "title": {"en": "Partner shop"},
      "subtitle": {"en": "Opens in your browser"},
      "show": true,
      "external": true,
      "icon": "https://appfiles.example/img/partner.png",
      "showCountry": "US,GB",
      "url": "https://partner.example/"
    },
    {
      "title": {"en": "Brazil deals"},
      "subtitle": {"en": "Only in Brazil"},
      "show": true,
      "external": false,
      "icon": "https://appfiles.example/img/coupons.png",
      "showCountry": "BR",
      "url": "https://pt.aliexpress.com/"
    },
    {
      "title": {"en": "Retired button"},
      "subtitle": {"en": ""},
      "show": false,
      "external": false,
      "icon": "https://appfiles.example/img/coupons.png",
      "showCountry": "all",
      "url": "https://m.aliexpress.com/"
    }
  ],
  "regexItem": "(/item/|/i/|storeHome.htm)",
  "appVersion": 109,
  "openItemWithCode": false,
  "showMoreApps": true,
  "showAmaLink": true,
  "showBangDeals": true,
  "showSuperDeals": false
}
