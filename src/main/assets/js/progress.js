/* Reading progress: a thin bar at the top of the reader page that follows the scroll position. */
(function () {
    function update(bar) {
        var max = document.documentElement.scrollHeight - window.innerHeight;
        bar.style.width = (max > 0 ? Math.min(100, window.pageYOffset * 100 / max) : 0) + "%";
    }
    document.addEventListener("DOMContentLoaded", function () {
        var bar = document.createElement("div");
        bar.id = "reading_progress";
        document.body.appendChild(bar);
        window.addEventListener("scroll", function () { update(bar); });
        update(bar);
    });
})();
