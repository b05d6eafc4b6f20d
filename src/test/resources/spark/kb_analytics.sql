-- Sample rows for the analytics database (postgres.db.kb.analytics = kb_analytics), read by
-- KbAnalytics.getTopXProjects: release usage keyed by release uuid.
create table kb_release (uuid uuid primary key, project_id bigint);
insert into kb_release values
  ('a0000000-0000-4000-8000-000000002001', 1001), ('a0000000-0000-4000-8000-000000002002', 1002),
  ('a0000000-0000-4000-8000-000000002003', 1003), ('a0000000-0000-4000-8000-000000002004', 1004);

create table kb_release_usage (uuid uuid, usagecount bigint);
insert into kb_release_usage values
  ('a0000000-0000-4000-8000-000000002001', 500), ('a0000000-0000-4000-8000-000000002002', 40),
  ('a0000000-0000-4000-8000-000000002003', 120), ('a0000000-0000-4000-8000-000000002004', 7);
