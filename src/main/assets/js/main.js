// The game script in its plainest form: a title, one placeholder image from the packed
// resources (map.data / resource.data in the assets) and a tap counter on the image.
function startRun(w, h) {
    // The design size can still be 0 when the surface has not been measured yet.
    if (!(w > 0 && h > 0)) { w = 960; h = 540; }
    var root = SAL_getCanvas(0, 0, w, h);

    var title = SALText("Hello", 0, false, false);
    SAL_setTextFontSize(title, 48, 0, 0);
    SAL_setTextColor(title, SALColor(255, 255, 255, 255));
    SAL_setPosition(title, w / 4, h / 4);
    SAL_addElement(root, title);

    var image = SALSprite("asset://img/placeholder.png", function () {
        SAL_log("image loaded");
    });
    SAL_setPosition(image, w / 4, h / 2);
    SAL_addElement(root, image);

    var taps = 0;
    SAL_addClick(image, function (pos) {
        taps++;
        SAL_resetElement(title, "Tapped " + taps);
        SAL_log("tap " + pos.x + "," + pos.y);
    });
    SAL_log("started " + w + "x" + h);
}

// The platform's login comes first: the game asks for it through the platform message and plays
// once the status "1" comes back (the anti-addiction check let the player in). A later "1", when
// play goes on after another check, does not start the game a second time.
var playing = false;
function startEngine(info) {
    SAL_log("asking for login");
    SAL_sendMessage(JSON.stringify({type: "callLogin", data: {wIndex: info.index}}), function (flag, result) {
        SAL_log("login status " + result.status);
        if (result.status == "1" && !playing) {
            playing = true;
            startRun(info.canvasWidth, info.canvasHeight);
        }
    });
}
