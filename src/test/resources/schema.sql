CREATE TABLE t_user (
    id   BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64),
    city VARCHAR(64),
    age  INT
);
