INSERT INTO t_user (name, city, age) VALUES ('Ann', 'Rome', 31);
INSERT INTO t_user (name, city, age) VALUES ('Bob', 'Oslo', 42);
INSERT INTO t_user (name, city, age) VALUES ('Carl', 'Paris', 25);
INSERT INTO t_user (name, city, age) VALUES ('Dora', 'Rome', 58);
