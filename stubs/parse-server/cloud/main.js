// Cloud functions that the app calls.

// Records a notification of a new post for targetId; returns nothing (the caller expects a Float).
Parse.Cloud.define('Addnoswbt', async (request) => {
  const { targetId, swbid, swbUser, notitipo } = request.params;
  const notification = new Parse.Object('notificaciones');
  notification.set({ targetId, swbid, swbUser, notitipo });
  await notification.save(null, { useMasterKey: true });
});

// Pushes puserName's message to the installations of the user userID; returns nothing.
Parse.Cloud.define('pushuser', async (request) => {
  const { userID, puserName, pmensaje } = request.params;
  const installations = new Parse.Query(Parse.Installation);
  installations.equalTo('user', Parse.User.createWithoutData(userID));
  await Parse.Push.send({ where: installations, data: { alert: puserName + ': ' + pmensaje } }, { useMasterKey: true });
});
