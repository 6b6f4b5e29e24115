// Stand-in for a push service (none is reachable here): prints each notification and the
// installation it is for, instead of sending it.
module.exports = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    return Promise.resolve(installations.map((installation) => {
      console.log('push to installation ' + installation.installationId + ': ' + JSON.stringify(body.data));
      return { transmitted: true, device: { deviceToken: installation.deviceToken, deviceType: installation.deviceType } };
    }));
  },
};
