// Shared by the scripts the app injects into store pages. A page reports to the app by a
// same-page navigation: HomeActivity.onPageFinished reads KEY=VALUE from the URL.
function aeReport(key, value) {
    window.location.hash = key + '=' + value;
}
