'use strict';
/* global Parse */
// Stand-in back end: the cloud functions the app calls.
const { M, ensureRole, companyACL } = require('../teams');

// Finds or creates the caller's device by its ANDROID_ID and answers it with its customisation and
// that customisation's delivery types included.
Parse.Cloud.define('SetupLoggingDevice', async (request) => {
  const user = request.user;
  if (!user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'login required');
  const deviceId = String(request.params.deviceId || '');
  if (!deviceId) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'deviceId is required');
  await user.fetch(M);
  const company = user.get('company');
  if (!company) throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'the user is in no team');
  await company.fetch(M);

  const roleName = `loggingDevice-${deviceId}`;
  const role = await ensureRole(Parse, roleName, [roleName]);
  role.getUsers().add(user);
  role.getRoles().add(await ensureRole(Parse, `company-${company.id}-administrator`, [`company-${company.id}-all`]));
  await role.save(null, M);

  let device = await new Parse.Query('LoggingDevice').equalTo('deviceId', deviceId).first(M);
  if (!device) {
    let customisation = null;
    if (request.params.defaultCustomisationId) {
      customisation = await new Parse.Query('Customisation').get(String(request.params.defaultCustomisationId), M).catch(() => null);
    }
    if (!customisation) customisation = company.get('defaultCustomisation') || null;
    if (!customisation) {
      customisation = new Parse.Object('Customisation', { remarks: '', deliveryTypes: [] });
      customisation.setACL(companyACL(Parse, company.id));
      await customisation.save(null, M);
    }
    // a count with a condition is exact; with none Parse Server on PostgreSQL answers an estimate
    const count = await new Parse.Query('LoggingDevice').exists('deviceId').count(M);
    const acl = new Parse.ACL();
    acl.setRoleReadAccess(roleName, true);
    acl.setRoleWriteAccess(roleName, true);
    device = new Parse.Object('LoggingDevice', {
      deviceId, displayName: `Device ${count + 1}`, abbreviation: `D${count + 1}`, sequence: count + 1,
      remarks: '', syncState: 'active', customisation,
    });
    device.setACL(acl);
    await device.save(null, M);
  }
  return new Parse.Query('LoggingDevice').include(['customisation', 'customisation.deliveryTypes']).get(device.id, M);
});

// Sets the caller's email if it changed (which sends the verification mail), else sends it again.
Parse.Cloud.define('ResendVerifyEmail', async (request) => {
  const user = request.user;
  if (!user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'login required');
  await user.fetch(M);
  const email = String(request.params.email || user.get('email') || '').trim();
  if (!email) throw new Parse.Error(Parse.Error.EMAIL_MISSING, 'email is required');
  if (email !== user.get('email')) {
    user.set('email', email);
    await user.save(null, M);
  } else {
    await Parse.User.requestEmailVerification(email);
  }
  await user.fetch(M);
  return Parse.User.createWithoutData(user.id).fetch(M);
});
