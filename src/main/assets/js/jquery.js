/* Small stand-in for jQuery: only what the reader page (WebViewViewer) calls:
   $(document).ready(fn), $(selector or element).css(name, value), .on(event, fn), .attr(name[, value]). */
(function (window, document) {
    function Wrapped(nodes) {
        this.nodes = nodes;
        this.length = nodes.length;
    }
    Wrapped.prototype.each = function (fn) {
        for (var i = 0; i < this.nodes.length; i++) fn.call(this.nodes[i], i, this.nodes[i]);
        return this;
    };
    Wrapped.prototype.ready = function (fn) {
        if (document.readyState !== "loading") setTimeout(fn, 0);
        else document.addEventListener("DOMContentLoaded", fn);
        return this;
    };
    Wrapped.prototype.css = function (name, value) {
        if (value === undefined) return this.nodes.length ? getComputedStyle(this.nodes[0])[name] : undefined;
        return this.each(function () { this.style[name] = value; });
    };
    Wrapped.prototype.on = function (event, fn) {
        return this.each(function () { this.addEventListener(event, fn); });
    };
    Wrapped.prototype.attr = function (name, value) {
        if (value === undefined) return this.nodes.length ? this.nodes[0].getAttribute(name) : undefined;
        return this.each(function () { this.setAttribute(name, value); });
    };
    function $(arg) {
        if (typeof arg === "string") return new Wrapped(Array.prototype.slice.call(document.querySelectorAll(arg)));
        if (typeof arg === "function") return new Wrapped([document]).ready(arg);
        return new Wrapped(arg ? [arg] : []);
    }
    window.jQuery = window.$ = $;
})(window, document);
