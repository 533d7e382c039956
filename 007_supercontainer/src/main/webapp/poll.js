// Polls the server for a change of the shown resource and reloads the page when it changed.
// schedulePoll(resourceId, lastModified, delayMillis) is written into the page by the server.
function schedulePoll(resourceId, lastModified, delay) {
	setTimeout(function() { poll(resourceId, lastModified, delay); }, delay);
}

function poll(resourceId, lastModified, delay) {
	var request = new XMLHttpRequest();
	request.open('GET', '/SuperContainer/Poll' + encodeURI(resourceId) + '?t=' + new Date().getTime(), true);
	request.onreadystatechange = function() {
		if (request.readyState != 4) return;
		if (request.status == 200 && request.responseText.replace(/\s+/g, '') != String(lastModified)) {
			window.location.reload();
		} else {
			schedulePoll(resourceId, lastModified, delay);
		}
	};
	request.send(null);
}
