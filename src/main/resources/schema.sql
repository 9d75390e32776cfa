CREATE TABLE IF NOT EXISTS pv_fund (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID,
    fund_name VARCHAR(1000),
    fund_number VARCHAR(250),
    date_range VARCHAR(250),
    institution_identifier VARCHAR(250),
    ruleset_code VARCHAR(250),
    mark VARCHAR(250),
    department_name VARCHAR(250),
    department_number VARCHAR(250)
);

CREATE TABLE IF NOT EXISTS elza_queue (
    id BIGSERIAL PRIMARY KEY,
    fund_id BIGINT REFERENCES pv_fund (id),
    action VARCHAR(50),
    status TEXT,
    request_id UUID,
    scope VARCHAR(250),
    create_time TIMESTAMP NOT NULL DEFAULT now(),
    send_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS property (
    id SERIAL PRIMARY KEY,
    name VARCHAR(250),
    value VARCHAR(4000)
);
