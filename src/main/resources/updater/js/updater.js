/*
 * Shared script of the updater pages: polling of UpdateServlet and the description lists.
 */
function poll(action, handler) {
	var xhr = new XMLHttpRequest();
	xhr.onreadystatechange = function() {
		if (xhr.readyState == 4 && xhr.status == 200)
			handler(xhr.responseXML);
	};
	xhr.open("GET", "updateServlet?action=" + action + "&t=" + new Date().getTime(), true);
	xhr.send(null);
}

function value(xml, tag) {
	var element = xml.getElementsByTagName(tag)[0];
	return element && element.firstChild ? element.firstChild.nodeValue : "";
}

function setProgress(percent, status) {
	document.getElementById("bar").style.width = percent + "%";
	document.getElementById("status").innerHTML = status;
}

// Opens or closes the description list of the feature whose plus image is given.
function toggle(image, open) {
	if (open == null)
		open = image.className == "collapsed";
	var list = image.parentNode.getElementsByTagName("ul")[0];
	image.className = list.className = open ? "expanded" : "collapsed";
	image.src = open ? "images/minus.gif" : "images/plus.gif";
	image.alt = image.title = open ? hideDescription : showDescription;
}

// Right arrow opens a description, left arrow closes it.
function keyDownHandler(keyCode, image) {
	if (keyCode == 39)
		toggle(image, true);
	else if (keyCode == 37)
		toggle(image, false);
}

document.onclick = function(event) {
	var target = event.target;
	if (target.tagName == "IMG" && (target.className == "collapsed" || target.className == "expanded"))
		toggle(target);
};
