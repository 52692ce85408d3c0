// Reports the number of unread messages as AEUserMsg=N.
(function () {
    var badge = document.querySelector('.msg-count, .message-count');
    if (badge) {
        aeReport('AEUserMsg', parseInt(badge.textContent, 10) || 0);
    }
})();
