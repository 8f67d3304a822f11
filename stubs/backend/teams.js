'use strict';
// Stand-in back end: the roles that the app's ACLs name, and team membership.
//   user-<userId>                  the user
//   company-<id>-all               every member (reads the company's data)
//   company-<id>-administrator     the administrators (write the company's data, inherit the others)
//   loggingDevice-<deviceId>       the users of a device
const M = { useMasterKey: true };

async function ensureRole(Parse, name, readers) {
  let role = await new Parse.Query(Parse.Role).equalTo('name', name).first(M);
  if (!role) {
    const acl = new Parse.ACL();
    for (const r of readers) acl.setRoleReadAccess(r, true);
    role = new Parse.Role(name, acl);
    await role.save(null, M);
  }
  return role;
}

async function companyRoles(Parse, company) {
  const all = await ensureRole(Parse, `company-${company.id}-all`, [`company-${company.id}-all`]);
  const admin = await ensureRole(Parse, `company-${company.id}-administrator`, [`company-${company.id}-all`]);
  all.getRoles().add(admin);
  await all.save(null, M);
  return { all, admin };
}

async function userRole(Parse, user) {
  const role = await ensureRole(Parse, `user-${user.id}`, []);
  role.getACL().setReadAccess(user.id, true);
  role.getUsers().add(user);
  await role.save(null, M);
  return role;
}

async function joinCompany(Parse, user, company, asAdmin) {
  const { all, admin } = await companyRoles(Parse, company);
  all.getUsers().add(user);
  await all.save(null, M);
  if (asAdmin) {
    admin.getUsers().add(user);
    await admin.save(null, M);
  }
  user.set('company', company);
  await user.save(null, M);
}

async function isAdmin(Parse, user, companyId) {
  const role = await new Parse.Query(Parse.Role)
    .equalTo('name', `company-${companyId}-administrator`).equalTo('users', user).first(M);
  return !!role;
}

function companyACL(Parse, companyId) {
  const acl = new Parse.ACL();
  acl.setRoleReadAccess(`company-${companyId}-all`, true);
  acl.setRoleWriteAccess(`company-${companyId}-administrator`, true);
  return acl;
}

module.exports = { M, ensureRole, companyRoles, userRole, joinCompany, isAdmin, companyACL };
