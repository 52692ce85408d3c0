// Reports the signed-in user's name and avatar as AEUserData=name|avatarUrl.
(function () {
    var name = document.querySelector('.user-name, .account-name');
    var avatar = document.querySelector('img.avatar, .user-avatar img');
    if (name && avatar) {
        aeReport('AEUserData', encodeURIComponent(name.textContent.trim()) + '|' + avatar.src);
    }
})();
