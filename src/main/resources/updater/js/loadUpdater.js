/*
 * Action of the updater button on the help content toolbar: opens the updater in the content view.
 */
function loadUpdater(button, param) {
	parent.ContentViewFrame.location = "../updater/findUpdates.jsp";
}
